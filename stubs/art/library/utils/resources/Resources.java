// Stand-in for the maker's library, written for this project: a classpath resource, else a file.
package art.library.utils.resources;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class Resources {

    public static URL getResourceURL(String name) {
        try {
            URL url = Resources.class.getClassLoader().getResource(name);
            if (url == null && new File(name).isFile()) {
                url = new File(name).toURI().toURL();
            }
            return url;
        } catch (Exception exception) {
            return null;
        }
    }

    public static byte[] getResourceBytes(String name) {
        try (InputStream input = getResourceURL(name).openStream()) {
            return input.readAllBytes();
        } catch (Exception exception) {
            return new byte[0];
        }
    }

    public static byte[] getResourceData(String name) {
        return getResourceBytes(name);
    }

    public static Image getResourceImage(String name) {
        try {
            return ImageIO.read(getResourceURL(name));
        } catch (Exception exception) {
            return null;
        }
    }
}
