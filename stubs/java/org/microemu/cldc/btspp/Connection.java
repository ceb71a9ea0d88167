/*
 * Part of the host, not of the app: MicroEmulator's Connector knows no "btspp:" URLs. It looks a protocol x up as the
 * class org.microemu.cldc.x.Connection, so this class hands btspp URLs to bluecove's JSR-82 stack (on the desktop its
 * emulated stack, -Dbluecove.stack=emulator), which opens them as a StreamConnection.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
