// Stand-in for the Shoutcast server and podcast host the app talks to: a small HTTP server on localhost.
package standin;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Serves /audio/remote.mp3, /stream (a live stream of the asset audio files, one broadcast at
 * BITRATE that every listener joins), /7.html (Shoutcast status of that stream), /podcast/feed.xml
 * with its /podcast/episodeN.mp3 files, and /page.html. The audio files are read from the folder in
 * system property standin.assets (default src/main/assets).
 */
public final class StandInServer
{
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int BYTES_PER_SECOND = BITRATE * 1000 / 8;
    private static final Pattern EPISODE = Pattern.compile("/podcast/episode(\\d+)\\.mp3");
    private static final List<String[]> episodes = new ArrayList<>();
    private static final AtomicInteger feedRequests = new AtomicInteger();
    private static final Map<String, Integer> listeners = new HashMap<>();
    private static int currentListeners;
    private static int peakListeners;
    private static HttpServer server;
    private static ExecutorService executor;
    private static List<byte[]> songs;
    private static List<String> titles;
    private static byte[] broadcast;
    private static int[] songStarts;
    private static long startedAt;

    static
    {
        addEpisode("Episode 1", "The first episode.");
        addEpisode("Episode 2", "The second episode.");
    }

    private StandInServer()
    {
    }

    public static void main(String[] args) throws IOException
    {
        int port = Integer.getInteger("standin.port", 8765);
        start(port);
        System.out.println("Stand-in server on http://localhost:" + port + "/");
    }

    public static synchronized void start(int port) throws IOException
    {
        stop();
        loadAudio(Paths.get(System.getProperty("standin.assets", "src/main/assets")));
        synchronized (listeners)
        {
            peakListeners = currentListeners;
        }
        startedAt = System.currentTimeMillis();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Adds an episode to the feed; it is served as /podcast/episodeN.mp3, N counting from 1. */
    public static void addEpisode(String title, String description)
    {
        synchronized (episodes)
        {
            episodes.add(new String[] {title, description, DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))});
        }
    }

    /** How many times the feed has been asked for. */
    public static int feedRequests()
    {
        return feedRequests.get();
    }

    private static void loadAudio(Path folder) throws IOException
    {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder))
        {
            files = walk.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase().matches(".*\\.(mp3|wav|ogg|m4a)"))
                    .sorted()
                    .collect(Collectors.toList());
        }
        if (files.isEmpty())
        {
            throw new FileNotFoundException("no audio files under " + folder.toAbsolutePath());
        }
        songs = new ArrayList<>();
        titles = new ArrayList<>();
        songStarts = new int[files.size()];
        int total = 0;
        for (int i = 0; i < files.size(); i++)
        {
            String name = files.get(i).getFileName().toString();
            songs.add(Files.readAllBytes(files.get(i)));
            titles.add(name.substring(0, name.lastIndexOf('.')));
            songStarts[i] = total;
            total += songs.get(i).length;
        }
        broadcast = new byte[total];
        for (int i = 0; i < songs.size(); i++)
        {
            System.arraycopy(songs.get(i), 0, broadcast, songStarts[i], songs.get(i).length);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Matcher episode = EPISODE.matcher(path);
            if (path.equals("/stream"))
            {
                stream(exchange);
            } else
            if (path.equals("/7.html"))
            {
                send(exchange, 200, "text/html", statusPage());
            } else
            if (path.equals("/podcast/feed.xml"))
            {
                feedRequests.incrementAndGet();
                send(exchange, 200, "application/rss+xml", feed(exchange));
            } else
            if (path.equals("/page.html"))
            {
                send(exchange, 200, "text/html", "<html><head><title>Stand-in page</title></head><body><p>An HTML page, not audio.</p></body></html>");
            } else
            if (path.equals("/audio/remote.mp3"))
            {
                send(exchange, 200, "audio/mpeg", songs.get(0));
            } else
            if (episode.matches() && Integer.parseInt(episode.group(1)) >= 1 && Integer.parseInt(episode.group(1)) <= episodeCount())
            {
                send(exchange, 200, "audio/mpeg", episodeAudio(Integer.parseInt(episode.group(1))));
            } else
            {
                send(exchange, 404, "text/plain", "Not found");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException
    {
        send(exchange, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Writes the broadcast from where it is now, in real time, until the client closes or the server stops. */
    private static void stream(HttpExchange exchange)
    {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners)
        {
            listeners.merge(client, 1, Integer::sum);
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        try
        {
            // Sends a plain HTTP 200 with no icy- headers and no in-stream metadata, even when the
            // request asks for it with Icy-MetaData: 1, unlike a Shoutcast server, which can
            // announce icy-metaint and interleave song titles.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long sent = position();
            while (true)
            {
                Thread.sleep(100);
                long now = position();
                while (sent < now)
                {
                    int offset = (int) (sent % broadcast.length);
                    int count = (int) Math.min(now - sent, broadcast.length - offset);
                    out.write(broadcast, offset, count);
                    sent += count;
                }
                out.flush();
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client closed the connection, or the server stopped
        }
        finally
        {
            synchronized (listeners)
            {
                listeners.computeIfPresent(client, (key, count) -> count > 1 ? count - 1 : null);
                currentListeners--;
            }
        }
    }

    private static long position()
    {
        return (System.currentTimeMillis() - startedAt) * BYTES_PER_SECOND / 1000;
    }

    private static String statusPage()
    {
        int offset = (int) (position() % broadcast.length);
        int song = songStarts.length - 1;
        while (songStarts[song] > offset)
        {
            song--;
        }
        synchronized (listeners)
        {
            // The stream status field is fixed at 1 here, while a Shoutcast server reports 0 when
            // no source is connected.
            return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + BITRATE + "," + titles.get(song) + "</body></html>";
        }
    }

    private static int episodeCount()
    {
        synchronized (episodes)
        {
            return episodes.size();
        }
    }

    private static byte[] episodeAudio(int number)
    {
        return songs.get((number - 1) % songs.size());
    }

    /** Newest episode first; enclosure URLs use the host the client asked for. */
    private static String feed(HttpExchange exchange)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n")
                .append("<title>Stand-in podcast</title><link>").append(base).append("/podcast/feed.xml</link>")
                .append("<description>Episodes of the stand-in server.</description>\n");
        synchronized (episodes)
        {
            for (int number = episodes.size(); number >= 1; number--)
            {
                String[] episode = episodes.get(number - 1);
                xml.append("<item><title>").append(escape(episode[0])).append("</title><description>")
                        .append(escape(episode[1])).append("</description><itunes:author>Jagoan Developers</itunes:author><pubDate>")
                        .append(episode[2]).append("</pubDate><enclosure url=\"").append(base)
                        .append("/podcast/episode").append(number).append(".mp3\" length=\"")
                        .append(episodeAudio(number).length).append("\" type=\"audio/mpeg\"/></item>\n");
            }
        }
        return xml.append("</channel></rss>\n").toString();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
