/*
 * Builds the texts for an About dialog and a console banner: a fixed title, a version line read
 * from a bundled classpath resource, and contact lines. getBuildInfo scans that resource, and both
 * getMessageBody and getVersionStatement call it, so each call reads the resource again.
 */
package fntd;

import ij.IJ;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class About {

    /**
     * Returns the plugin title
     * @return Text for the About dialogue
     */
    public static String getMessageTitle() {
        return "Example Lab FNTD library";
    }

    public static String getBuildInfo() {
        String version = "n/a";
        String timestamp = "n/a";
        // getResourceAsStream returns null rather than throwing when the resource is absent. The
        // next line turns that into a FileNotFoundException so the first catch shows its own
        // message.
        try ( InputStream in = About.class.getResourceAsStream("/version.txt") ) {
            if ( in == null ) throw new FileNotFoundException( "/version.txt" );
            BufferedReader reader = new BufferedReader ( new InputStreamReader( in ) );
            String aLine;
            while( ( aLine = reader.readLine() ) != null ) {
                if ( aLine.startsWith( "version" ) ) {
                    // The part after the first '=' is kept, so "version=X" gives "X". A later
                    // matching line overwrites an earlier one.
                    String[] parts = aLine.split( "=" );
                    version = parts[ 1 ];
                }
                if ( aLine.startsWith( "build.date" ) ) {
                    String[] parts = aLine.split( "=" );
                    timestamp = parts[ 1 ];
                }
            }
        } catch ( FileNotFoundException ex ) {
            IJ.showMessage( "Could not find version.txt" );
        } catch ( IOException ex) {
            IJ.showMessage( "Error reading version.txt" );
        }
        return "Version: " + version + " (" + timestamp + ")";
    }

    /**
     * Returns the plugin message
     * @return Text for the About dialogue
     */
    public static String getMessageBody() {
        return getBuildInfo() +
                "\nThis collection is intended for use with FNTD images." +
                "\nMaintainer: Jane Doe <jane.doe@mail.example>" +
                "\nURL: www.lab.example/fntd";
    }

    public static void printVersionStatement () {
        System.out.println ( getVersionStatement() );
    }
    public static String getVersionStatement () {
        // The banner is framed by two rows of '#' and embeds the title and build info.
        String text = "########################################################################\n";
        text += "# This is " + About.getMessageTitle() + ", " + getBuildInfo() + "\n";
        text += "########################################################################\n\n";
        text += "# ID: 0823                                                             #\n\n";
        return text;
    }
}
