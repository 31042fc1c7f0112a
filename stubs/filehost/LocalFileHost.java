package filehost;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Stand-in for the remote file host that Loader fetches its verification script from, which these
 * machines can't reach. Installed with URL.setURLStreamHandlerFactory, it answers each https URL
 * with the file at folder/host/path, so Loader's own code opens and reads the connection unchanged;
 * a missing file fails to open as a missing page does.
 */
public class LocalFileHost implements URLStreamHandlerFactory {

    private final File mFolder;

    public LocalFileHost(File folder) {
        mFolder = folder;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"https".equals(protocol)) {
            return null;
        }
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Unlike an https server, this drops the query and port and returns a file
                // connection, with no HTTP status codes.
                return new File(new File(mFolder, url.getHost()), url.getPath()).toURI().toURL().openConnection();
            }
        };
    }
}
