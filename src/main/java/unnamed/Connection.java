/*
 * Owns one socket. read blocks for a whole message: it reads the 8-byte header, sizes the packet
 * from the header's length field and reads the rest. send and sendKeepAlive write whole packets
 * through sendRaw, which is synchronized so that messages from different threads never interleave,
 * and which reports a failed write as false rather than throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

// The TCP connection to the game server. Every message: int type, int length of what follows the
// first 8 bytes.
public final class Connection {
   private final Socket socket;
   private final DataInputStream in;
   private final OutputStream out;

   public Connection(String host, int port) throws IOException {
      this.socket = new Socket(host, port);
      this.in = new DataInputStream(this.socket.getInputStream());
      this.out = this.socket.getOutputStream();
   }

   // A length below 0 sends the whole packet.
   public final boolean send(Packet packet, int length) {
      return this.sendRaw(packet.data, 0, length < 0?packet.data.length:length);
   }

   public final synchronized boolean sendRaw(byte[] data, int offset, int length) {
      try {
         this.out.write(data, offset, length);
         this.out.flush();
         return true;
      } catch (IOException e) {
         return false;
      }
   }

   public final boolean sendKeepAlive() {
      // Eight zero bytes: type 0 and length 0.
      return this.send(new Packet(8), -1);
   }

   public final Packet read() throws IOException {
      Packet header = new Packet(8);
      this.in.readFully(header.data);
      // A header with length 20 gives a 28-byte packet, and the header bytes are copied in front
      // of the body.
      Packet packet = new Packet(8 + header.getInt(4));
      header.getBytes(0, packet.data, 8);
      this.in.readFully(packet.data, 8, packet.data.length - 8);
      return packet;
   }

   public final void close() {
      try {
         this.socket.close();
      } catch (IOException e) {
      }

   }
}
