/*
 * Starts and stops the program and converts GBK text. start builds the table and its rules,
 * connects and joins, shows the window and starts a 250 ms timer on the Swing thread, then starts
 * the reader. close closes the socket, which makes the reader's blocked read fail and its loop
 * end, then stops the timer and disposes every window.
 */
package unnamed;

import java.awt.Window;
import java.io.IOException;
import java.nio.charset.Charset;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

// Text on the wire is GBK. The running program is TextCodec.instance: it starts the client, table
// and rules, and close() ends it.
public final class TextCodec {
   private static final Charset GBK = Charset.forName("GBK");
   public static TextCodec instance;
   public GameClient client;
   public GameTable table;
   public JFrame frame;
   private Timer timer;

   public static byte[] encode(String text) {
      return text.getBytes(GBK);
   }

   // The text from off up to the first NUL.
   public static String decode(byte[] data, int off) {
      // With no NUL the text runs to the end of the array; an off at the end gives an empty
      // string.
      int end = off;

      while(end < data.length && data[end] != 0) {
         ++end;
      }

      return new String(data, off, end - off, GBK);
   }

   // Settings: host, port and player name.
   public static void main(String[] args) throws Exception {
      start(args.length > 0?args[0]:"localhost", args.length > 1?Integer.parseInt(args[1]):5000, args.length > 2?args[2]:System.getProperty("user.name"));
   }

   public static TextCodec start(String host, int port, String name) throws Exception {
      TextCodec program = new TextCodec();
      program.table = new GameTable();
      // The rules must exist first because they are the client's message handler. The constructor
      // connects and sends the join before any window exists.
      program.client = new GameClient(host, port, name, program.table.rules);
      program.table.client = program.client;
      SwingUtilities.invokeAndWait(() -> {
         program.frame = new JFrame("牌桌 - " + name);
         program.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         program.frame.add(program.table);
         program.frame.pack();
         program.frame.setVisible(true);
         program.table.requestFocusInWindow();
         program.timer = new Timer(250, event -> program.table.rules.update(System.currentTimeMillis()));
         program.timer.start();
      });
      instance = program;
      Thread reader = new Thread(program.client, "network");
      // As a daemon, the reader does not keep the JVM alive once the windows are gone.
      reader.setDaemon(true);
      reader.start();
      return program;
   }

   // Ends the connection, the clock and every window, so the program exits.
   public final void close() {
      this.client.connection.close();
      SwingUtilities.invokeLater(() -> {
         this.timer.stop();

         for(Window window : Window.getWindows()) {
            window.dispose();
         }
      });
   }
}
