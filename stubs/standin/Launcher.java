/*
 * Stand-in launcher: starts the server stand-in on loopback, points the app's Server-Address
 * setting at it, and opens the app in a MicroEmulator window with the device stand-ins.
 * Arguments: [port] (default 0, any free port).
 */
package standin;

import java.io.File;
import java.io.FileWriter;

public class Launcher {
    public static void main(String[] args) throws Exception {
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        File jad = File.createTempFile("client", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Client\nMIDlet-Version: 1.0\nServer-Address: 127.0.0.1:" + server.getPort() + "\n");
        w.close();
        System.out.println("Server stand-in on 127.0.0.1:" + server.getPort());
        org.microemu.app.Main.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "standin.Devices",
                "--propertiesjad", jad.getPath(), "Main.MORANGE" });
    }
}
