// Stand-in for androidx.profileinstaller's ProfileInstallReceiver (androidx is not served here): it
// records the install result code it is given.
package androidx.profileinstaller;

public class ProfileInstallReceiver {
    private Integer resultCode;

    public void setResultCode(int code) {
        resultCode = code;
    }

    public Integer getResultCode() {
        return resultCode;
    }
}
