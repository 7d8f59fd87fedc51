/*
 * Immutable parse result for a 32-bit fixed-width field that records only the offset where the
 * next field starts; equality, hashing and the text form all depend on that offset alone.
 */
package app.ble2;

import messaging.support.ProtoField;

public final class Fixed32Field extends ProtoField{
	public final int nextOffset;
	public Fixed32Field(int nextOffset){ 
		this.nextOffset = nextOffset; 
	}
	
	@Override
	public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Fixed32Field)) return false;
		Fixed32Field that = (Fixed32Field) obj;
            if (this.nextOffset != that.nextOffset) return false;
            return true;
	}
	
	@Override
	public int hashCode() {
            // Integer.hashCode returns the int itself, so an offset of 9 hashes to 9, which
            // matches equals.
            return Integer.hashCode(this.nextOffset);
	}
	
	@Override
	public String toString() {
		return "Fixed32Field(nextOffset=" + nextOffset + ")";
	}
}
