package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP GETs for the level list and the level images. Called from background threads.
 */
public class WebLoader {

    public WebLoader(Context context) {
    }

    /**
     * Returns the body of the response; an error status throws, as does a failed connection.
     */
    public String downloadText(String url) throws IOException {
        return new String(download(url), StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the image cannot be downloaded or decoded, so callers need only that check.
     */
    public Bitmap downloadBitmap(String url) {
        try {
            byte[] data = download(url);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
