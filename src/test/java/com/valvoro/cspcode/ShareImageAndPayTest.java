/*
 * Tests the QR share image and the pay call. A local HTTP server on a free port serves generated
 * PNGs and counts downloads. The app is asked over its channels to build an image, and the saved
 * file is decoded with ZXing to read back the QR text. Each test gets its own server and a fresh
 * MainActivity, and stop shuts the server down.
 */
package com.valvoro.cspcode;

import static com.valvoro.cspcode.DartSide.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpServer;
import com.valvoro.cspcode.plugin.FlutterAlipayPlugin;
import com.valvoro.cspcode.plugin.FlutterImagePlugin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareImageAndPayTest {
  private DartSide dart;
  private HttpServer server;
  private String base;
  private File dir;
  /**
   * Incremented after each response is sent, so waiting on it shows how many images the app has
   * fetched.
   */
  private final AtomicInteger downloads = new AtomicInteger();

  @Before
  public void start() throws Exception {
    dart = new DartSide();
    dir = new File(dart.activity.getFilesDir(), "share");
    // Port 0 lets the system pick a free port, which base reads back once the server has started.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/background.png", 800, Color.WHITE);
    serve("/logo.png", 100, Color.ORANGE);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private void serve(String path, int size, Color color) throws Exception {
    // A plain square of one colour; size sets both sides, 800 pixels for the background and 100
    // for the logo.
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, size, size);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    // Encoded once; every request gets the same bytes.
    server.createContext(path, exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
      downloads.incrementAndGet();
    });
  }

  private static String decodeQr(String path) throws Exception {
    BufferedImage image = ImageIO.read(new File(path));
    Map<DecodeHintType, Object> hints = new HashMap<>();
    // TRY_HARDER makes ZXing search longer, since the code sits inside a larger picture.
    hints.put(DecodeHintType.TRY_HARDER, true);
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
    // decode throws when no code is found, which fails the test.
    return new MultiFormatReader().decode(bitmap, hints).getText();
  }

  @Test
  public void nativeMakeShareImageSavesAJpegWithTheQrCode() throws Exception {
    // Arguments in order: QR content, background URL, output directory, width and height, then
    // three further numbers.
    Object[] args = {"https://example.org/invite?id=7", base + "/background.png", dir.getPath(), 800, 800, 100, 150, 500};
    assertEquals(true, dart.call("makeShareImage", list(args)).get().value);
    // The saved path arrives in a separate filePath call to Dart, after the true answer.
    String path = (String) dart.await("filePath").arguments;
    assertEquals("https://example.org/invite?id=7", decodeQr(path));
  }

  @Test
  public void makeShareImageWithEmptyContentMakesNoFile() {
    dart.call("makeShareImage", list("", base + "/background.png", dir.getPath(), 800, 800, 100, 150, 500)).get();
    // The background is still downloaded once, even with empty content.
    DartSide.waitUntil(() -> downloads.get() == 1, 10000);
    // Gives a late filePath call or file time to appear before checking that neither did.
    DartSide.idle(300);
    assertEquals(0, dart.count("filePath"));
    // Not even the output directory is created.
    assertFalse(dir.exists());
  }

  @Test
  public void imagePluginMakeShareImageUsesTheDownloadedLogo() throws Exception {
    // logoUrl is static; pointing it at the local server makes the logo come from there too, so
    // two downloads follow, the background and the logo.
    FlutterImagePlugin.logoUrl = base + "/logo.png";
    Map<String, Object> args = new HashMap<>();
    args.put("string", "CSP-2026");
    args.put("imageUrl", base + "/background.png");
    args.put("path", dir.getPath());
    args.put("w", 800);
    args.put("h", 800);
    args.put("x", 50);
    args.put("y", 60);
    args.put("code", 400);
    // The call on flutterImagePlugin names its arguments in a map, unlike the list form on the
    // native channel.
    assertEquals(true, dart.call("flutterImagePlugin", "makeShareImage", args).get().value);
    String path = (String) dart.await("filePath").arguments;
    assertEquals(2, downloads.get());
    assertEquals("CSP-2026", decodeQr(path));
  }

  @Test
  public void payIsAnsweredUnpaidAndWithoutPayInfoAsAnError() {
    Map<String, Object> order = new HashMap<>();
    order.put("payInfo", "app_id=1&biz_content=x");
    // A non-empty payInfo gets a success answer, a map whose resultStatus is checked.
    DartSide.Answer paid = dart.call("flutterImagePlugin", "pay", order).get();
    assertNull(paid.error);
    assertEquals("4000", ((Map<?, ?>) paid.value).get("resultStatus"));

    // Without payInfo, the pay call on the Alipay channel is answered as an error, not as a
    // result.
    DartSide.Answer failed = dart.call(FlutterAlipayPlugin.channelName, "pay", new HashMap<>()).get();
    assertNotNull(failed.error);
  }
}
