// A stand-in for the portal's web server, for trying the portal (Controller)
// on this machine: the start and exit menus (a splash PNG whose headers carry
// the menu entries) and a few pages in the line markup that Controller reads.
// Plain Java 17: java stubs/PortalServer.java [port]   (default 8765, localhost only)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class PortalServer {
   // Text, Uri, Type (javax.microedition.lcdui.Command types) of the menu entries
   static final String[][] START_MENU = {
      {"Play", "cmd:start", "4"}, {"Login", "cmd:login", "1"}, {"Help", "cmd:help", "5"},
      {"Community", "cmd:community", "1"}, {"Exit", "cmd:exit", "7"}};
   static final String[][] EXIT_MENU = {
      {"Login", "cmd:login", "1"}, {"Help", "cmd:help", "5"},
      {"Community", "cmd:community", "1"}, {"Exit", "cmd:exit", "7"}};

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", PortalServer::handle);
      server.start();
      System.out.println("Portal stand-in on http://127.0.0.1:" + port);
   }

   static void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      boolean post = exchange.getRequestMethod().equals("POST");
      Map<String, String> params = parse(post
            ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
            : exchange.getRequestURI().getRawQuery());
      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + params);

      if ((path.equals("/start") || path.equals("/exit")) && params.get("code") == null) {
         send(exchange, 400, "text/plain; charset=UTF-8", "code missing".getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/start")) {
         menu(exchange, "Krystaloids", START_MENU);
      } else if (path.equals("/exit")) {
         menu(exchange, "Thanks for playing", EXIT_MENU);
      } else if (path.equals("/help")) {
         page(exchange, "title:Help\n"
               + "text:Krystaloids portal.\n"
               + "text:Choose Play in the menu to start the game, Login to sign in, Community for news and search.\n");
      } else if (path.equals("/community")) {
         page(exchange, "title:Community\n"
               + "link:News|/news\n"
               + "form:get|/search\n"
               + "input:q|Search for\n"
               + "submit:Search\n");
      } else if (path.equals("/news")) {
         page(exchange, "title:News\ntext:No news today.\nlink:Community|/community\n");
      } else if (path.equals("/search")) {
         page(exchange, "title:Search\ntext:You searched for: " + clean(params.get("q")) + "\nlink:Community|/community\n");
      } else if (path.equals("/login") && post && !params.getOrDefault("name", "").isEmpty()) {
         String name = clean(params.get("name"));
         page(exchange, "title:Login\n"
               + "account:" + name + "|" + clean(params.get("password")) + "|" + Math.abs(name.hashCode()) + "\n"
               + "text:Welcome " + name + "\n");
      } else if (path.equals("/login")) {
         page(exchange, "title:Login\n"
               + (post ? "text:Please enter a name.\n" : "")
               + "form:post|/login\n"
               + "input:name|Name\n"
               + "password:password|Password\n"
               + "submit:Log in\n");
      } else {
         send(exchange, 404, "text/plain; charset=UTF-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
      }
   }

   // The menu: entries in the headers, a splash image as the body
   static void menu(HttpExchange exchange, String title, String[][] entries) throws IOException {
      exchange.getResponseHeaders().add("Title", title);
      for (int i = 0; i < entries.length; i++) {
         exchange.getResponseHeaders().add("Text" + i, entries[i][0]);
         exchange.getResponseHeaders().add("Uri" + i, entries[i][1]);
         exchange.getResponseHeaders().add("Type" + i, entries[i][2]);
         exchange.getResponseHeaders().add("Priority" + i, String.valueOf(i + 1));
      }

      BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      Graphics2D graphics = image.createGraphics();
      graphics.setColor(new Color(0x0E283A));
      graphics.fillRect(0, 0, 160, 120);
      graphics.setColor(new Color(0x499BD5));
      for (int i = 0; i < 5; i++) {
         int x = 20 + i * 30, y = 40 + (i % 2) * 30;
         graphics.fillPolygon(new int[] {x, x + 10, x, x - 10}, new int[] {y - 16, y, y + 16, y}, 4);
      }
      graphics.dispose();
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      send(exchange, 200, "image/png", png.toByteArray());
   }

   static void page(HttpExchange exchange, String markup) throws IOException {
      send(exchange, 200, "text/plain; charset=UTF-8", markup.getBytes(StandardCharsets.UTF_8));
   }

   static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
      exchange.getResponseHeaders().add("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
   }

   static Map<String, String> parse(String query) {
      Map<String, String> params = new HashMap<>();
      if (query != null && !query.isEmpty()) {
         for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                  nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
         }
      }
      return params;
   }

   // Keeps a value on its line and out of the markup's separators
   static String clean(String value) {
      return value == null ? "" : value.replaceAll("[|\r\n]", " ");
   }
}
