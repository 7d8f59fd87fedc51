/*
 * Immutable result of decoding a variable-length integer field, holding the decoded value and the
 * offset just past it; two results are equal only when both parts agree.
 */
package app.ble2;

import messaging.support.ProtoField;

public final class VarintField extends ProtoField{
	public final long value;
	public final int nextOffset;
	public VarintField(long value, int nextOffset){ 
		this.value = value; 
		this.nextOffset = nextOffset; 
	}

	@Override
	public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof VarintField)) return false;
		VarintField that = (VarintField) obj;
            if (this.value != that.value) return false;
            if (this.nextOffset != that.nextOffset) return false;
            return true;
	}
	
	@Override
	public int hashCode() {
            // This is the usual 31-multiplier combination: value 1 and offset 3 give 31 * 1 + 3 =
            // 34.
            int result = Long.hashCode(this.value);
            result = 31 * result + Integer.hashCode(this.nextOffset);
            return result;
	}
	
	@Override
	public String toString() {
		return "VarintField(value=" + value + ", nextOffset=" + nextOffset + ")";
	}
}
