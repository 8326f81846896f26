package com.obtebex.naviginesdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationViewTest extends SdkTestBase
{
  private Location location;
  private LocationView view;
  private final List<String> events = new ArrayList<String>();

  @Before
  public void showView() throws Exception
  {
    NavigationThread navigation = start("");
    installLocation(SAMPLE, "#1");
    assertTrue(navigation.loadLocation(1));
    location = navigation.getLocation();
    view = new LocationView(app);
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                 View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, 400, 200);
    view.setListener(new LocationView.Listener() {
      @Override public void onLoadFinished() { events.add("finished"); }
      @Override public void onLoadFailed() { events.add("failed"); }
      @Override public void onClick(float x, float y) { events.add("click " + x + " " + y); }
    });
  }

  private void load(SubLocation subLocation, String event) throws Exception
  {
    events.clear();
    assertTrue(view.loadSubLocation(subLocation));
    waitFor("loading", 10000, () -> events.contains(event));
  }

  /** The view drawn into a bitmap: the number of sampled pixels near the given colour (RGB 565 decoding shifts it). */
  private int countPixels(int color)
  {
    shadowOf(Looper.getMainLooper()).idle();
    Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    int count = 0;
    for (int x = 0; x < 400; x += 4)
      for (int y = 0; y < 200; y += 4)
      {
        int pixel = bitmap.getPixel(x, y);
        if (Math.abs(Color.red(pixel) - Color.red(color)) < 8 && Math.abs(Color.green(pixel) - Color.green(color)) < 8 &&
            Math.abs(Color.blue(pixel) - Color.blue(color)) < 8 && Color.alpha(pixel) == 255) count++;
      }
    return count;
  }

  @Test
  public void svgAndPngMapsLoadAndDraw() throws Exception
  {
    load(location.getSubLocation(1), "finished");
    view.setZoomFactor(10);
    assertTrue(countPixels(0x9CC3E6) > 4000);

    load(location.getSubLocation(2), "finished");
    view.setZoomFactor(10);
    assertTrue(countPixels(0xE6C89C) > 4000);
    assertEquals(40f, view.getMapWidth(), 0);
  }

  @Test
  public void invalidSubLocationsAndCorruptImagesAreRefused() throws Exception
  {
    assertFalse(view.loadSubLocation(new SubLocation()));
    SubLocation flat = new SubLocation(location.getSubLocation(2));
    flat.height = 0;
    assertFalse(view.loadSubLocation(flat));

    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ObtebexSDK.getLocationFile("Corrupt"))))
    {
      zip.putNextEntry(new ZipEntry("config.xml"));
      zip.write(java.nio.file.Files.readAllBytes(new java.io.File(SAMPLE, "config.xml").toPath()));
      zip.putNextEntry(new ZipEntry("floor1.svg"));
      zip.write("<svg".getBytes());
      zip.putNextEntry(new ZipEntry("floor2.png"));
      zip.write("not a png".getBytes());
    }
    Location corrupt = ObtebexSDK.getNavigation().lookupLocation("Corrupt");
    load(corrupt.getSubLocation(2), "failed");
    load(corrupt.getSubLocation(1), "failed");

    // A load cancelled while its task runs reports nothing
    events.clear();
    assertTrue(view.loadSubLocation(corrupt.getSubLocation(1)));
    view.cancelSubLocation();
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(events.isEmpty());
    assertNull(corrupt.getSubLocation(2).getImage().getBitmap());
    assertNull(corrupt.getSubLocation(1).getImage().getPicture());
    assertNull(corrupt.getSubLocation(2).getBitmap());
  }

  @Test
  public void zoomScrollCoordinatesTapsAndTargetPoint() throws Exception
  {
    load(location.getSubLocation(2), "finished");
    view.setZoomFactor(10);
    assertEquals(10f, view.getZoomFactor(), 0.001);
    view.zoomBy(1000);
    assertEquals(LocationView.ZOOM_FACTOR_MAX, view.getZoomFactor(), 0.01);
    view.setZoomRange(1, 20);
    assertEquals(20f, view.getZoomFactor(), 0.001);
    view.setZoomFactor(10);

    view.setTargetPoint(new LocationPoint(1, 2, 12, 7));
    assertEquals(12f, view.getTargetPoint().x, 0.01);
    assertEquals(7f, view.getTargetPoint().y, 0.01);
    view.setTargetPoint(new LocationPoint(1, 1, 30, 3));
    assertEquals(12f, view.getTargetPoint().x, 0.01);
    view.scrollBy(-50f, 20f);
    assertEquals(17f, view.getTargetPoint().x, 0.01);
    assertEquals(9f, view.getTargetPoint().y, 0.01);

    PointF screen = view.getScreenCoordinates(new LocationPoint(1, 2, 14, 6));
    PointF map = view.getAbsCoordinates(screen.x, screen.y);
    assertEquals(14f, map.x, 0.01);
    assertEquals(6f, map.y, 0.01);

    long time = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, screen.x, screen.y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, screen.x, screen.y, 0));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals("click " + screen.x + " " + screen.y, events.get(events.size() - 1));
  }

  @Test
  public void imagesOfSubLocationsAndVenues()
  {
    SubLocation ground = location.getSubLocation(1);
    SubLocation first = location.getSubLocation(2);
    assertEquals(400, ground.getImage().getPicture().getWidth());
    assertEquals(200, ground.getPicture().getHeight());
    assertNull(ground.getImage().getBitmap());
    assertNull(ground.getBitmap());
    assertTrue(new String(ground.getSvgImage()).startsWith("<svg"));

    Bitmap bitmap = first.getImage().getBitmap(20000);
    assertEquals(200, bitmap.getWidth());
    assertEquals(100, bitmap.getHeight());
    assertEquals(400, first.getBitmap().getWidth());
    assertNull(first.getImage().getPicture());
    assertNull(first.getPicture());
    assertNull(first.getSvgImage());
    assertEquals((byte)0x89, first.getPngImage()[0]);

    Venue reception = location.getVenue(1);
    assertEquals(16, reception.getBitmap().getWidth());
    assertNull(location.getVenue(2).getBitmap());
    reception.image = "data:image/png;base64,AAAA";
    assertNull(reception.getBitmap());
  }
}
