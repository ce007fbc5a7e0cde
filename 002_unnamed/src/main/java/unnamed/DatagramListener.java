package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/**
 * Receives datagrams on a local UDP port and passes their data on.
 */
public final class DatagramListener extends DataReceiver
				    implements Runnable
{

    private int port;

    private Thread thread = null;

    /**
     * True while the listener is stopped.
     */
    private volatile boolean stopped = true;

    private DatagramConnection connection;

    private DatagramListener(int port)
    {

        this.port = port;
    }

    /**
    * Creates a new instance
    */
    public DatagramListener()
    {
	// Listens on local port 5002 by default.
	this(5002);
    }


    /**
     * Starts the receiving thread unless it is already started.
     */
    public final void start(int priority)
    {

        if (!this.stopped) {
            return;
        }

        // The flag is cleared before the thread starts so run's loop sees the listener as started.
        this.stopped = false;

        this.thread = new Thread(this);
        this.thread.setPriority(priority);
        this.thread.start();
    }


    /**
     * Stops receiving and closes the connection.
     */
    public final void stop()
    {

        // Setting the flag first makes the loop exit; closing the connection then ends a blocked
        // receive, whose error ends the loop.
        this.stopped = true;

        closeConnection();

        this.thread = null;

    }

    /**
     * Reading loop
     */
    public final void run()
    {

        // open a connection..

        try {
            this.connection
              = (DatagramConnection)Connector.open("datagram://:"
                                                                 + this.port);
        } catch (Exception e) {
            closeConnection();

            return;
        }

        // create buffer for incoming data and a datagram object

        byte buffer[] = new byte[1024];
        Datagram datagram;
        try {
            datagram = this.connection
                                        .newDatagram(buffer, buffer.length);
        } catch (Exception e) {
            closeConnection();
            return;
        }

        // reading IO

        while (!this.stopped) {
            try {
                // receive shrinks the length to the received size, so the full buffer length is
                // restored before each call.
                datagram.reset();
                datagram.setLength(buffer.length);
                // Status 1 marks waiting on a connection; closeConnection always resets it to 0.
                this.status = 1;
                this.connection.receive(datagram);
                // The shared buffer is reused, so the data is valid only until the next receive.
                handleData(datagram.getData(), datagram.getLength());
            } catch (java.io.IOException e) {
                // A broken connection fails every receive: the loop ends and status goes to 0.
                break;
            } catch (Throwable e) {
                // keep listening
            }
        }

        closeConnection();
    }

    private void closeConnection()
    {

        if (this.connection != null) {
            try {
                this.connection.close();
            } catch (Exception e) {
            }
            this.connection = null;
        }

        this.status = 0;
    }

    public final void onDestroy()
    {
	stop();
    }
}
