/*
 * Hands out new, unconnected sockets from one lazily created shared instance, so each buildSocket
 * call returns a separate Socket that the caller must connect.
 */
package tcp;

import java.net.Socket;

public class TCPFactory 
{
    private static TCPFactory socketFactory;
    
    private TCPFactory()
    {   
    }
    
    /**
     * Gets the singleton instance of the Socket Factory
     */
    public static TCPFactory getInstance()
    {
        if( socketFactory == null)
            socketFactory = new TCPFactory();
      
        return socketFactory;
    }    
   
    public Socket buildSocket()
    {
        return new Socket(); 
    }
}
