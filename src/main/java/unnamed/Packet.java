/*
 * Reads and writes fixed offsets of one byte array with no bounds checks of its own, so a bad
 * offset throws ArrayIndexOutOfBoundsException. Connection fills it, and GameClient and the
 * handler read fields from it.
 */
package unnamed;

// One message as bytes: ints and shorts are little-endian.
public final class Packet {
   public byte[] data;

   public Packet(int size) {
      this.data = new byte[size];
   }

   public final void putInt(int offset, int value) {
      for(int i = 0; i < 4; ++i) {
         this.data[offset + i] = (byte)(value >> i * 8);
      }

   }

   public final void putByte(int offset, byte value) {
      this.data[offset] = value;
   }

   public final void putBytes(int offset, byte[] source, int length) {
      System.arraycopy(source, 0, this.data, offset, length);
   }

   public final int getInt(int offset) {
      // Only the top byte keeps its sign: bytes 0A 02 00 80 give 0x8000020A, which is -2147483126.
      return this.data[offset] & 255 | (this.data[offset + 1] & 255) << 8 | (this.data[offset + 2] & 255) << 16 | this.data[offset + 3] << 24;
   }

   public final short getShort(int offset) {
      // The high byte keeps its sign, so FF FF gives -1.
      return (short)(this.data[offset] & 255 | this.data[offset + 1] << 8);
   }

   public final byte getByte(int offset) {
      return this.data[offset];
   }

   public final void getBytes(int offset, byte[] target, int length) {
      System.arraycopy(this.data, offset, target, 0, length);
   }

   // A fixed field of length bytes, read up to its first NUL.
   public final String getString(int offset, int length) {
      // Copying the field first makes decoding stop at the field's end when it holds no NUL.
      byte[] field = new byte[length];
      this.getBytes(offset, field, length);
      return TextCodec.decode(field, 0);
   }

   // The text from offset to the end of the data or its first NUL.
   public final String getText(int offset) {
      return TextCodec.decode(this.data, offset);
   }
}
