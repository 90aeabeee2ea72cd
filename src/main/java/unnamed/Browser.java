package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main browser engine responsible for fetching, parsing, layout, and rendering XHTML-MP pages.
 * Implements a custom HTML renderer with support for forms, images, and text styling.
 */
public final class Browser {
  private static String[][] headers;
  /**
   * Set by the constructor; markDirty depends on it.
   */
  private static Browser instance;
  private int width;
  private int height;
  private HttpLoader fetcher;

  // Flag indicating whether the display needs to be re-rendered
  private boolean dirty;

  // Title bar component (and its status indicator)
  private TitleBar titleBar;

  // Vertical scrollbar
  private Scrollbar scrollBar;

  // Content area metrics
  private int contentX;
  private int contentY;
  private int contentWidth;
  private int contentHeight;

  // Page background color and image
  private int backgroundColor;
  private Image backgroundImage;

  // Laid-out lines of the current page
  private Vector blocks;

  // Scroll position in 24.8 fixed point
  private int scrollPos;
  /**
   * Scroll step in 24.8 fixed point, two small-font lines: height 14 gives 14<<8*2 = 7168, which
   * is 28 pixels.
   */
  private int scrollStep;
  private Vector widgets;
  private int focusIndex;
  private int firstBlock;
  private int lastBlock;
  private int contentTotalHeight;
  private UrlBuilder currentForm;
  private Vector forms;
  private ImageCache imageCache;
  
  // Bullet and placeholder images
  private Image dotImage;
  private Image unknownImage;

  // Navigation history
  private Vector history;

  // Currently assembled selection list
  private OptionsList currentSelect;
  private Vector radioGroups;

  // Items in the current page
  private Vector elements;

  // Timer until next automatic update (only for the refresh meta tag)
  private int refreshDelay;

  // URL for the subsequent refresh (only for the refresh meta tag)
  private String refreshUrl;

  // Scheme and host for resolving relative URLs
  private String baseUrl;

  // Standard/default line height
  private int lineHeight;

  // Target scroll position for smooth scrolling
  private int targetScroll;

  // Menu that controls the soft buttons
  private SoftKeyMenu menu;

  // The current URL being displayed
  private String currentUrl;

  // Page requested a full redraw on every paint
  private boolean forceFullRedraw;

  // Image URLs requested by the current page
  private Vector pendingImages = new Vector();

  // The Browser object receives the screen size, download result data, user event notifications via commands, and rendering calls.
  public Browser(int width, int height) {
    try {
      // Register singleton instance for static access
      Browser.instance = this;

      // Prepare HTTP headers
      Browser.headers = new String[2][2];
      Browser.headers[0][0] = "User-Agent";
      Browser.headers[0][1] = MocoBrowserMIDlet.getProperty("MocoSpace-User-Agent");
      Browser.headers[1][0] = "Accept";
      Browser.headers[1][1] = "application/vnd.wap.xhtml+xml, image/png";

      // Save screen size
      this.width = width;
      this.height = height;

      // Create the loader
      fetcher = new HttpLoader();

      // Create the title bar
      titleBar = new TitleBar(this.width);

      // Create fields and collection objects
      blocks = new Vector();
      scrollStep = (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() << 8) * 2;
      widgets = new Vector();
      radioGroups = new Vector();

      // Prepare auxiliary components
      scrollBar = new Scrollbar(this.width - 5, titleBar.getHeight() - 1, this.height - titleBar.getHeight() + 1);
      menu = new SoftKeyMenu(this, this.width, this.height);

      // Calculate page layout
      // The content area excludes the title bar and the scrollbar.
      contentX = 1;
      contentY = titleBar.getHeight();
      // For width 176 and a scrollbar 4 wide, the content width is 176-4-1-1 = 170.
      contentWidth = this.width - scrollBar.getWidth() - 1 - contentX;
      contentHeight = this.height - titleBar.getHeight();
      // -1 means no widget has focus.
      focusIndex = -1;

      elements = new Vector();
      forms = new Vector();
      imageCache = new ImageCache();

      // Load static image assets
      dotImage = Image.createImage("/dot.png");
      unknownImage = Image.createImage("/unknown.png");
      history = new Vector();

      // The first paint covers the whole screen
      dirty = true;
      lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
    } catch (Throwable t) {
    }
  }

  /**
   * currentUrl and baseUrl are set to the start URL, but the splash page is loaded first. Its URL
   * differs from currentUrl, so a failed splash is skipped without showing the error page.
   */
  public final void start() {
    try {
      String url = MocoBrowserMIDlet.getProperty("MocoSpace-Start-URL");
      baseUrl = getOrigin(url);
      currentUrl = url;
      requestPage("xhtml://splash.html");
    } catch (Throwable t) {
    }
  }

  /**
   * This changes neither history nor currentUrl; callers set those. Setting refreshDelay to 0
   * cancels any pending meta refresh.
   */
  private void requestPage(String url) {
    // Request URL
    fetcher.enqueue(resolveUrl(url), headers);

    // Set the header indicator to the activity state and reset the update timer.
    titleBar.startProgress();
    refreshDelay = 0;
  }

  public final void navigate(String url) {
    // URLs of the form jad://<key> are read from the application descriptor
    if (url != null && url.indexOf("jad://") == 0) {
      url = MocoBrowserMIDlet.getProperty(url.substring(6));
    }

    String origin = getOrigin(url);
    if (origin != null) {
      baseUrl = origin;
    }

    // Get the real URL
    String realUrl = resolveUrl(url);

    // History
    pushHistory(currentUrl);
    currentUrl = realUrl;

    // Download website
    requestPage(realUrl);
  }

  private void pushHistory(String url) {
    history.addElement(url);
  }

  /**
   * deltaTime is in milliseconds, the same unit as refreshDelay and the /1000 in updateScroll.
   * This method is synchronized with paint and the key handlers, so page state is not changed
   * while painting.
   */
  public final synchronized void tick(int deltaTime) {
    try {
      // Animate the progress indicator
      titleBar.update(deltaTime);

      // Update the content area and scroll bar
      updateScroll(deltaTime);
      switch (fetcher.getState()) {
        case HttpLoader.UNPROCESSED: {
          // No request: the resource fetch indicator must be off.
          titleBar.startFade();

          // Check if the update countdown has expired
          if (!menu.isVisible() && refreshDelay > 0) {
            refreshDelay -= deltaTime;
            if (refreshDelay <= 0) {
              String newBase = getOrigin(refreshUrl);
              if (newBase != null) {
                baseUrl = newBase;
              }
              currentUrl = refreshUrl;
              requestPage(refreshUrl);
              return;
            }
          }
        }
        break;

        // navigate pushes the failed URL onto history, so Back from the error page asks for it
        // again. Failures of images and other resources are only skipped.
        case HttpLoader.FAILED: {
          // Request failed: show the error page if it was the page itself
          if (fetcher.getUrl().equals(currentUrl)) {
            fetcher.cancel();
            navigate("xhtml://error.html");
            fetcher.resume();
            return;
          } else {
            fetcher.resume();
          }
        }
        break;

        case HttpLoader.PROCESSED: {
          // Follow redirects
          if (fetcher.getResponseCode() == 302) {
            String location = resolveUrl(fetcher.getHeader("location"));

            // A redirected image stays pending under its new address, and so do its placeholders.
            if (pendingImages.removeElement(fetcher.getUrl())) {
              pendingImages.addElement(location);
              for (int i = elements.size(); i-- != 0; ) {
                Object element = elements.elementAt(i);
                if (element instanceof LabeledIcon && fetcher.getUrl().equals(((LabeledIcon) element).getName())) {
                  ((LabeledIcon) element).setName(location);
                }
              }
            }
            fetcher.enqueue(location, headers);
            fetcher.resume();
            return;
          }

          // A 404 for the page itself falls through and is handled by its content type.
          if (fetcher.getResponseCode() == 404 && !fetcher.getUrl().equals(currentUrl)) {
            // Ignore missing resources other than the page itself
            fetcher.resume();
            break;
          }

          // Extract the HTTP response content type
          String contentType = fetcher.getContentType();

          // Content (MIME data)
          if (contentType.equals("image/png") && pendingImages.contains(fetcher.getUrl())) {
            pendingImages.removeElement(fetcher.getUrl());
            onPngLoaded();
            return;
          } else if (contentType.equals("image/gif") && pendingImages.contains(fetcher.getUrl())) {
            pendingImages.removeElement(fetcher.getUrl());
            onGifLoaded();
            return;
          } else if (contentType.equals("application/vnd.wap.xhtml+xml") && (fetcher.getUrl().startsWith("xhtml") || fetcher.getUrl().indexOf("portal.example") > -1)) {
            onXhtmlLoaded();
            return;
          } else {
            openExternal(fetcher);
            return;
          }
        }
      }
    } catch (Throwable t) {
      // A response whose handler failed is dropped, so that the next request goes on.
      if (fetcher.getState() == HttpLoader.PROCESSED) {
        fetcher.resume();
      }
    }
  }

  // Paints the page. The whole screen is repainted only when dirty or when the
  // page forces it; the title bar is painted every time.
  public final synchronized void paint(Graphics g) {
    try {
      // The menu is painted after the content and scroll bar so it lies on top. The title bar is
      // painted on every call so its progress indicator keeps moving when nothing else changed.
      if (dirty || forceFullRedraw) {
        // Clear the whole screen
        g.setColor(backgroundColor);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);

        // Paint the content area
        paintContent(g);

        // Paint the scroll bar
        scrollBar.paint(g, contentTotalHeight, scrollPos >> 8);

        // Paint a menu
        menu.paint(g);

        // Finished
        dirty = false;
      }

      // The title is always repainted
      titleBar.paint(g);
    } catch (Throwable t) {
    }
  }

  // Forward key events: delegate to widgets.
  public final synchronized void keyPressed(int code) {
    // Every key marks the screen dirty. While the menu is open it takes every key. Otherwise the
    // focused widget gets the key first, and consuming it stops the default handling.
    try {
      dirty = true;
      if (menu.isVisible()) {
        menu.keyPressed(code);
        return;
      }

      // Check widgets
      if (focusIndex >= 0 && ((Control) widgets.elementAt(focusIndex)).handleKey(code)) {
        return;
      }

      // Default
      switch (code) {
        case Integer.MIN_VALUE + 1: {
          // Open the menu
          menu.setVisible(true);
        }
        break;

        case Canvas.UP: {
          focusPrevious();
        }
        break;

        case Canvas.LEFT: {
          pageUp();
        }
        break;

        case Canvas.RIGHT: {
          pageDown();
        }
        break;

        case Canvas.DOWN: {
          focusNext();
        }
        break;

        case Canvas.KEY_NUM0:
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM5:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM7:
        case Canvas.KEY_NUM8:
        case Canvas.KEY_NUM9: {
          handleAccessKey(code);
        }
        break;
      }
    } catch (Throwable t) {
    }
  }

  // Forward key events: delegate to widgets.
  public final synchronized void keyRepeated(int code) {
    // Unlike keyPressed, this does not check the menu, and digit keys do nothing here.
    try {
      dirty = true;
      if (focusIndex >= 0 && ((Control) widgets.elementAt(focusIndex)).handleKeyRepeat(code)) {
        return;
      }

      // Default
      switch (code) {
        case Canvas.UP: {
          focusPrevious();
        }
        break;

        case Canvas.LEFT: {
          pageUp();
        }
        break;

        case Canvas.RIGHT: {
          pageDown();
        }
        break;

        case Canvas.DOWN: {
          focusNext();
        }
        break;
      }
    } catch (Throwable t) {
    }
  }

  // Handle top-level user commands from the menu.
  public final void handleCommand(String cmd) {
    // While a request is being processed, Back only cancels it. Popping history does not save the
    // current page, so there is no forward step. Unlike navigate, a non-http previous URL sets
    // baseUrl to null.
    if (cmd.equals("Back")) {
      if (fetcher.state == HttpLoader.PROCESSING) {
        fetcher.cancel();
      } else if (history.size() > 0) {
        // Pop the previous page from history
        String previousUrl = (String) history.lastElement();
        popLast(history);

        // Update base URL
        baseUrl = getOrigin(previousUrl);
        currentUrl = previousUrl;
        requestPage(previousUrl);
      }
    } else if (cmd.equals("Home")) {
      navigate("jad://MocoSpace-Start-URL");
    } else if (cmd.equals("Refresh")) {
      // Refresh adds no history entry.
      requestPage(currentUrl);
    } else if (cmd.equals("Help")) {
      // Help does not change currentUrl, so Refresh on the help page reloads the page before it.
      pushHistory(currentUrl);
      requestPage("xhtml://help.html");
    } else if (cmd.equals("Exit")) {
      MocoBrowserMIDlet.exit();
    }
  }

  private boolean handleAccessKey(int code) {
    if (code == -2147483646) {
      return false;
    }

    // Find the link matching the AccessKey
    int n = widgets.size();
    for (int i = 0; i < n; i++) {
      Control control = (Control) widgets.elementAt(i);
      if (control instanceof LinkItem) {
        LinkItem link = (LinkItem) control;
        if (link.getAccessKey() == code) {
          // Scrolling comes before changing focus, because scrollContent can clear focusIndex.
          // Every link whose access key matches is focused and fired in page order, and the result
          // is always false.
          scrollToWidget(i);

          // Set as focus
          if (focusIndex != i) {
            if (focusIndex >= 0) {
              ((Control) widgets.elementAt(focusIndex)).setEnabled(false);
            }
            link.setEnabled(true);
            focusIndex = i;
          }

          // Simulate fire key
          link.handleKey(Canvas.FIRE);
        }
      }
    }
    return false;
  }

  // Moves the scroll position towards the target and advances the widgets.
  private void updateScroll(int deltaTime) {
    // The scrolling action.
    if (scrollPos != targetScroll) {
      // Scroll speed is four times (content height minus one line) per second.
      int delta = (deltaTime << 8) / 1000 * (contentHeight - lineHeight << 2);
      if (scrollPos < targetScroll) {
        if (delta > targetScroll - scrollPos) {
          delta = targetScroll - scrollPos;
        }
        scrollContent(delta);
      } else {
        if (delta > scrollPos - targetScroll) {
          delta = scrollPos - targetScroll;
        }
        scrollContent(-delta);
      }
      dirty = true;
    }

    // Widgets may animate over time
    for (int i = widgets.size(); i-- != 0; ) {
      ((Control) widgets.elementAt(i)).update(deltaTime);
    }
  }

  // The content is printed from this method.
  private void paintContent(Graphics g) {
    // Set the content area clip.
    g.setClip(contentX, contentY, contentWidth, contentHeight);

    // Fill the content area with the background color
    g.setColor(backgroundColor);
    g.fillRect(contentX, contentY, contentWidth, contentHeight);

    // Render background image
    if (backgroundImage != null) {
      for (int x = contentX; x < contentX + contentWidth; x += backgroundImage.getWidth()) {
        for (int y = contentY; y < contentY + contentHeight; y += backgroundImage.getHeight()) {
          g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Only visible blocks are painted
    if (blocks.size() > 0) {
      for (int i = firstBlock; i <= lastBlock; i++) {
        ((LayoutContainer) blocks.elementAt(i)).paint(g);
      }

      // Overlays are painted after all blocks so they lie above neighbouring lines.
      for (int i = firstBlock; i <= lastBlock; i++) {
        ((LayoutContainer) blocks.elementAt(i)).paintOverlay(g);
      }
    }
  }

  // Scroll one page down.
  private void pageDown() {
    // The page moves by the content height minus two lines, so two lines stay in view. The shift
    // binds after the subtraction: 190 - 28 = 162 pixels, which is 41472. The upper clamp comes
    // first; on a page shorter than the screen it goes negative, and the next check then raises it
    // to 0.
    targetScroll += contentHeight - lineHeight * 2 << 8;
    if (targetScroll > contentTotalHeight - contentHeight << 8) {
      targetScroll = contentTotalHeight - contentHeight << 8;
    }
    if (targetScroll < 0) {
      targetScroll = 0;
    }
  }

  // Scroll one page up.
  private void pageUp() {
    targetScroll -= contentHeight - lineHeight * 2 << 8;
    if (targetScroll < 0) {
      targetScroll = 0;
    }
  }

  // Focus the next control, or scroll down if there is none near the screen.
  private void focusNext() {
    // The next widget may take focus while its top is up to two lines below the content area;
    // scrollToWidget then brings it into view.
    if (focusIndex >= 0) {
      if (focusIndex < widgets.size() - 1) {
        // Change focus if the next control is near the screen
        Control current = (Control) widgets.elementAt(focusIndex);
        Control next = (Control) widgets.elementAt(focusIndex + 1);
        if (next.top < contentY + contentHeight + lineHeight * 2) {
          current.setEnabled(false);
          next.setEnabled(true);
          focusIndex++;
          scrollToWidget(focusIndex);
          return;
        }
      }
    } else {
      // Focus the first visible widget
      int n = findFirstVisible();
      if (n >= 0) {
        focusIndex = n;
        ((Control) widgets.elementAt(focusIndex)).setEnabled(true);
        return;
      }
    }

    // Scroll down (either there is no more control or the control is not visible)
    scrollTo(scrollStep);
  }

  // Focus the previous control, or scroll up if there is none near the screen.
  private void focusPrevious() {
    if (focusIndex >= 0) {
      if (focusIndex > 0) {
        // Change focus if the previous control is near the screen
        Control current = (Control) widgets.elementAt(focusIndex);
        Control previous = (Control) widgets.elementAt(focusIndex - 1);
        // The previous widget may take focus while its bottom is up to two lines above the content
        // area.
        if (previous.top + previous.height > contentY - lineHeight * 2) {
          current.setEnabled(false);
          previous.setEnabled(true);
          focusIndex--;
          scrollToWidget(focusIndex);
          return;
        }
      }
    } else {
      // Focus the last visible widget
      int n = findLastVisible();
      if (n >= 0) {
        focusIndex = n;
        ((Control) widgets.elementAt(focusIndex)).setEnabled(true);
        return;
      }
    }

    // Scroll up (either there is no more control or the control is not visible)
    scrollTo(-scrollStep);
  }

  // Scroll by an offset, clamped to the page.
  private void scrollContent(int offset) {
    // Scroll
    scrollPos += offset;
    if (offset > 0) {
      if (scrollPos > contentTotalHeight - contentHeight << 8) {
        scrollPos = contentTotalHeight - contentHeight << 8;
      }
      if (scrollPos < 0) {
        scrollPos = 0;
      }
    } else {
      if (scrollPos < 0) {
        scrollPos = 0;
      }
    }

    // Reposition the items
    layoutItems();

    // Remove the focus if the control is invisible
    if (focusIndex >= 0 && !isWidgetVisible(focusIndex)) {
      ((Control) widgets.elementAt(focusIndex)).setEnabled(false);
      focusIndex = -1;
    }
  }

  // Scroll by an offset immediately, without smooth scrolling.
  private void scrollTo(int offset) {
    // Scroll
    scrollContent(offset);

    // Update target scrolling limit
    targetScroll = scrollPos;
  }

  // Find the first visible control.
  private int findFirstVisible() {
    int n = widgets.size();
    for (int i = 0; i < n; i++) {
      if (isWidgetVisible(i)) {
        return i;
      }
    }
    return -1;
  }

  // Find the last visible control.
  private int findLastVisible() {
    for (int i = widgets.size(); i-- != 0; ) {
      if (isWidgetVisible(i)) {
        return i;
      }
    }
    return -1;
  }

  // Checks whether control is actually visible.
  private boolean isWidgetVisible(int index) {
    // Check if the control is within the screen
    Control control = (Control) widgets.elementAt(index);
    if (control.top >= contentY && control.top + control.height <= contentY + contentHeight) {
      return true;
    }
    // Also check whether the screen is within the control
    else if (contentY >= control.top && contentY + contentHeight <= control.top + control.height) {
      return true;
    }
    return false;
  }

  // Scroll a control into view with the smallest movement.
  private void scrollToWidget(int n) {
    Control control = (Control) widgets.elementAt(n);
    if (control.top < contentY) {
      // Align its top edge
      scrollTo(control.top - contentY << 8);
    } else if (control.top + control.height > contentY + contentHeight) {
      // Align its bottom edge
      scrollTo(control.top + control.height - (contentY + contentHeight) << 8);
    }
  }

  /**
   * The widget's top is always moved to the top of the content area, even when it is already
   * visible. Controls with a null id never match.
   */
  public final void focusWidget(String id) {
    // Find the control via name
    int n = widgets.size();
    for (int i = 0; i < n; i++) {
      Control control = (Control) widgets.elementAt(i);
      if (id.equals(control.id)) {
        if (focusIndex >= 0) {
          ((Control) widgets.elementAt(focusIndex)).setEnabled(false);
        }
        control.setEnabled(true);
        focusIndex = i;

        scrollTo(control.top - contentY << 8);
        return;
      }
    }
  }

  /**
   * Blocks are placed in screen coordinates: y starts above contentY by the scroll amount in whole
   * pixels. Widgets compute their bounds after the blocks because they depend on their children's
   * positions.
   */
  private void layoutItems() {
    // Determine the page position
    int y = contentY - (scrollPos >> 8);

    // Move all blocks to their position.
    int blockSize = blocks.size();
    for (int i = 0; i < blockSize; i++) {
      // Locate the block on the screen
      LayoutContainer block = (LayoutContainer) blocks.elementAt(i);
      block.layout(contentX, y, contentWidth);

      // Increase vertical position by block height
      y += block.maxHeight;
    }

    // Calculate the absolute position of the widgets
    for (int i = widgets.size(); i-- != 0; ) {
      ((Control) widgets.elementAt(i)).layoutBounds();
    }

    // Calculate the indices of the first and last visible blocks.
    int i = 0;
    blockSize = blocks.size();
    for (i = 0; i < blockSize; i++) {
      LayoutContainer block = (LayoutContainer) blocks.elementAt(i);
      // firstBlock is the first block whose bottom is below the top of the content area. lastBlock
      // is the first block from there whose bottom passes the bottom of the content area, or else
      // the last block.
      if (block.posY + block.maxHeight > contentY) {
        firstBlock = i;
        break;
      }
    }
    for (; i < blockSize; i++) {
      LayoutContainer block = (LayoutContainer) blocks.elementAt(i);
      if (block.posY + block.maxHeight > contentY + contentHeight + 1 || i == blockSize - 1) {
        lastBlock = i;
        break;
      }
    }
  }

  public static void markDirty() {
    instance.dirty = true;
  }

  // Makes a URL absolute against the base URL.
  private String resolveUrl(String url) {
    if (url.indexOf("http://") == 0 || url.indexOf("xhtml://") == 0 || url.indexOf("png://") == 0) {
      return url;
    } else {
      if (url.charAt(0) != '/') {
        url = "/" + url;
      }
      return baseUrl + url;
    }
  }

  // Decode GIF data into an image.
  private static Image decodeImage(byte[] data) {
    ImageDecoder decoder = new ImageDecoder();
    decoder.setData(data);
    return decoder.getImage();
  }

  // Returns scheme and host of an http URL, or null for other URLs.
  private static String getOrigin(String url) {
    if (url.indexOf("http://") != 0) {
      return null;
    } else {
      int slash = url.indexOf('/', 7);
      if (slash < 0) {
        return url;
      }
      return url.substring(0, slash);
    }
  }

  // Called after a PNG download.
  private void onPngLoaded() {
    // Request was cancelled
    if (fetcher.cancelled) {
      fetcher.resume();
      return;
    }

    // Create a picture from the body.
    byte[] data = fetcher.getBody();
    Image img = Image.createImage(data, 0, data.length);

    // Give the image to every placeholder waiting for it.
    int n = elements.size();
    while (n-- != 0) {
      Component element = (Component) elements.elementAt(n);
      if (element instanceof LabeledIcon) {
        if (((LabeledIcon) element).getName() != null) {
          if (((LabeledIcon) element).getName().equals(fetcher.getUrl())) {
            ((LabeledIcon) element).setIcon(img) ;
          }
        }
      }
    }

    // The component size is also present in the layout. Thus, the
    // page must be redone if the image was not loaded when the page was built.
    layoutPage();

    // Store in Cache
    imageCache.put(fetcher.getUrl(), img);

    // Done processing.
    fetcher.resume();
    dirty = true;
  }

  // Called after a GIF download.
  private void onGifLoaded() {
    // Request was cancelled
    if (fetcher.cancelled) {
      fetcher.resume();
      return;
    }

    // Decode the GIF data
    byte[] result = fetcher.getBody();
    Image img = decodeImage(result);

    // Give the image to every placeholder waiting for it.
    int n = elements.size();
    while (n-- != 0) {
      Component element = (Component) elements.elementAt(n);
      if (element instanceof LabeledIcon) {
        if (((LabeledIcon) element).getName() != null) {
          if (((LabeledIcon) element).getName().equals(fetcher.getUrl())) {
            ((LabeledIcon) element).setIcon(img) ;
          }
        }
      }
    }

    // The component size is also present in the layout. Thus, the
    // page must be redone if the image was not loaded when the page was built.
    layoutPage();

    // Store in Cache
    imageCache.put(fetcher.getUrl(), img);

    // Done processing.
    fetcher.resume();
    dirty = true;
  }

  /**
   * Per-page state is reset before parsing. contentY and contentHeight are restored here because a
   * previous page may have hidden the title bar. pendingImages and history carry over from page to
   * page.
   */
  private void onXhtmlLoaded() {
    // Request was cancelled
    if (fetcher.cancelled) {
      fetcher.resume();
      return;
    }

    // Prepare display
    contentY = titleBar.getHeight();
    contentHeight = height - titleBar.getHeight();
    titleBar.setVisible(true);
    backgroundColor = 0xffffff;
    backgroundImage = null;
    forceFullRedraw = false;
    boolean autoSoftKeys = true;

    // Clear the previous page
    elements.removeAllElements();
    widgets.removeAllElements();
    radioGroups.removeAllElements();
    forms.removeAllElements();
    focusIndex = -1;
    scrollPos = 0;
    targetScroll = 0;

    // Start parsing
    byte[] data = fetcher.getBody();
    try {

      // Set flags
      int head = 0;

      // Styles
      int linkState = 0;
      LinkItem currentLink = null;
      Vector textColor = new Vector();
      // Inside this method the name backgroundColor means this style stack, which hides the field.
      // The page colour is written through this.backgroundColor.
      Vector backgroundColor = new Vector();
      Vector fontSize = new Vector();
      Vector textAlign = new Vector();
      int bold = 0;
      int italic = 0;

      // Style stacks
      textColor.addElement(new Integer(0));
      backgroundColor.addElement(new Integer(-1));
      fontSize.addElement(new Integer(Font.SIZE_SMALL));
      textAlign.addElement(new Integer(Graphics.LEFT));

      // Go through the XHTML data using the parser.
      HtmlParser parser = new HtmlParser();
      parser.setInput(new InputStreamReader(new ByteArrayInputStream(data, 0, data.length)));
      int events = parser.getEventType();
      // A failure that reaches the outer catch stops parsing, and whatever was parsed so far is
      // still laid out and shown.
      while (events != HtmlParser.END_DOCUMENT) {
        switch (events) {
          // Start tag
          case HtmlParser.START_TAG: {
            String name = parser.getName().toLowerCase();
            Hashtable attrs = readAttributes(parser);
            String value = null;
            if (name.equals("head")) {
              head = 1;
            } else if (name.equals("title")) {
              // Load the title
              try {
                parser.next();
              } catch (Throwable t) {
              }
              titleBar.setTitle(parser.getText());
            } else if (name.equals("br")) {
              addLineBreak(lineHeight);
            } else if (name.equals("p")) {
              // Paragraph alignment, left by default
              value = (String) attrs.get("align");
              if (value == null) {
                value = "left";
              }
              value = value.toLowerCase();
              if (value.equals("center")) {
                textAlign.addElement(new Integer(Graphics.HCENTER));
                addSpacer(Graphics.HCENTER);
              } else if (value.equals("right")) {
                textAlign.addElement(new Integer(Graphics.RIGHT));
                addSpacer(Graphics.RIGHT);
              } else {
                textAlign.addElement(new Integer(Graphics.LEFT));
                addSpacer(Graphics.LEFT);
              }

              // Apply inline style
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the paragraph
              addLineBreak(lineHeight >> 1);
            } else if (name.equals("center")) {
              textAlign.addElement(new Integer(Graphics.HCENTER));
              addSpacer(Graphics.HCENTER);

              // Start a new line
              addLineBreak(1);
            } else if (name.equals("a")) {
              value = (String) attrs.get("id");
              String url = (String) attrs.get("href");
              String accessKey = (String) attrs.get("accesskey");
              currentLink = new LinkItem(value, url, accessKey, this);
              // Link text is pushed as 0x0000ff blue, and linkState turns underline on.
              textColor.addElement(new Integer(255));
              linkState++;
            } else if (name.equals("h1")) {
              // Load from style attribute
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the heading
              addLineBreak(lineHeight >> 2);

              // Bold with the heading's font size
              fontSize.addElement(new Integer(Font.SIZE_LARGE));
              bold++;
            } else if (name.equals("h2")) {
              // Load from style attribute
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the heading
              addLineBreak(lineHeight >> 2);

              // Bold with the heading's font size
              fontSize.addElement(new Integer(Font.SIZE_LARGE));
              bold++;
            } else if (name.equals("h3")) {
              // Load from style attribute
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the heading
              addLineBreak(lineHeight >> 2);

              // Bold with the heading's font size
              fontSize.addElement(new Integer(Font.SIZE_MEDIUM));
              bold++;
            } else if (name.equals("h4")) {
              // Load from style attribute
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the heading
              addLineBreak(lineHeight >> 2);

              // Bold with the heading's font size
              fontSize.addElement(new Integer(Font.SIZE_MEDIUM));
              bold++;
            } else if (name.equals("h5")) {
              // Load from style attribute
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the heading
              addLineBreak(lineHeight >> 2);

              // Bold with the heading's font size
              fontSize.addElement(new Integer(Font.SIZE_SMALL));
              bold++;
            } else if (name.equals("h6")) {
              // Load from style attribute
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Spacing before the heading
              addLineBreak(lineHeight >> 2);

              // Bold with the heading's font size
              fontSize.addElement(new Integer(Font.SIZE_SMALL));
              bold++;
            } else if (name.equals("b")) {
              bold++;
            } else if (name.equals("i")) {
              italic++;
            } else if (name.equals("strong")) {
              bold++;
            } else if (name.equals("img")) {
              value = (String) attrs.get("src");
              String imgAlt = (String) attrs.get("alt");
              // An img without src adds nothing. The same URL is requested only once, but every
              // occurrence gets its own placeholder, and each placeholder receives the image when
              // it arrives.
              if (value != null) {
                // No use: width/height
                value = resolveUrl(value);

                // Try to load from Cache
                Image cached = imageCache.get(value);
                if (cached == null) {
                  if (!fetcher.hasRequest(value)) {
                    fetcher.enqueue(value, headers);
                    pendingImages.addElement(value);
                  }

                  // Show a placeholder until the image arrives
                  addAltImage(value, imgAlt, currentLink);
                } else {
                  addImage(cached, currentLink);
                }
              }
            } else if (name.equals("input")) {
              // Read the parameters
              String inputName = (String) attrs.get("name");
              String inputType = (String) attrs.get("type");
              value = (String) attrs.get("value");
              String inputChecked = (String) attrs.get("checked");
              // An input without a type, or with an unknown type, adds nothing.
              if (inputType == null) {
                inputType = "";
              }

              // Dispatch on the type
              inputType = inputType.toLowerCase();
              if (inputType.equals("text")) {
                addInput(inputName, value);
              } else if (inputType.equals("password")) {
                addInput(inputName, value);
              } else if (inputType.equals("hidden")) {
                addHidden(inputName, value);
              } else if (inputType.equals("submit")) {
                // The default label is "Submit".
                if (value == null) {
                  value = "Submit";
                }

                // Generate a submit button
                addSubmit(value);
              } else if (inputType.equals("checkbox")) {
                addCheckbox(inputName, value, inputChecked);
              } else if (inputType.equals("radio")) {
                addRadio(inputName, value, inputChecked);
              }
            } else if (name.equals("form")) {
              // Start a new form
              String inputAction = (String) attrs.get("action");
              String inputMethod = (String) attrs.get("method");
              if (inputMethod != null) {
                inputMethod = inputMethod.toLowerCase();
              }

              // Generate UrlBuilder object
              addForm(inputAction, inputMethod);
            } else if (name.equals("ul")) {
              addLineBreak(lineHeight >> 1);
            } else if (name.equals("li")) {
              addLineBreak(lineHeight >> 2);
              addImage(dotImage, null);
            } else if (name.equals("hr")) {
              addRule(contentWidth);
            } else if (name.equals("textarea")) {
              addTextArea((String) attrs.get("name"));
            } else if (name.equals("select")) {
              addSelect((String) attrs.get("name"));
            } else if (name.equals("option")) {
              value = (String) attrs.get("value");

              String optSelected = (String) attrs.get("selected");
              if (optSelected != null) {
                optSelected = optSelected.toLowerCase();
              }

              // Read the option's label
              try {
                parser.next();
              } catch (Throwable t) {
              }

              // Generate Option object
              String optText = parser.getText();
              // Any selected value other than "no" or "false" selects the option, including an
              // empty value. An option outside a select is dropped.
              boolean selected = optSelected == null ? false : !(optSelected.equals("no") || optSelected.equals("false"));
              if (currentSelect != null) {
                currentSelect.addOption(optText, value, selected);
              }
            } else if (name.equals("meta")) {
              String httpEquiv = (String) attrs.get("http-equiv");
              String content = (String) attrs.get("content");
              if (httpEquiv != null) {
                httpEquiv = httpEquiv.toLowerCase();
              }
              if (httpEquiv != null && httpEquiv.equals("refresh")) {
                handleMetaRefresh(content, currentUrl);
              }
            } else if (name.equals("tr")) {
              addLineBreak(1);
            } else if (name.equals("html") || name.equals("small") || name.equals("link")) {
              // Ignored
            } else if (name.equals("body")) {
              // Use style on body
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);

              // Background color
              int containerBackground = ((Integer) backgroundColor.lastElement()).intValue();
              if (containerBackground != 0xffffffff) {
                this.backgroundColor = containerBackground;
              }
            } else if (name.equals("span")) {
              applyStyle((String) attrs.get("style"), textColor, backgroundColor, textAlign);
            } else if (name.equals("_vcenter")) {
              value = (String) attrs.get("content-height");
              int childHeight = 0;
              try {
                childHeight = Integer.parseInt(value);
              } catch (Throwable t) {
              }
              addLineBreak(contentHeight - childHeight >> 1);
            } else if (name.equals("_notitlebar")) {
              // contentY and contentHeight change during the parse, so a select created after this
              // tag gets the full-screen values.
              contentY = 0;
              contentHeight = height;
              titleBar.setVisible(false);
            } else if (name.equals("_nosoftkeys")) {
              autoSoftKeys = false;
            } else if (name.equals("_forcefullredraw")) {
              forceFullRedraw = true;
            } else if (name.equals("_titlerow")) {
              try {
                parser.next();
              } catch (Throwable t) {
              }
              addTitleRow(parser.getText());
            } else if (name.equals("_weberrortext")) {
              addText(fetcher.getError(), ((Integer) fontSize.lastElement()).intValue(), (bold > 0), (italic > 0), linkState > 0, ((Integer) textColor.lastElement()).intValue(), ((Integer) backgroundColor.lastElement()).intValue(), currentLink);
            }
            break;
          }

          // End tag
          case HtmlParser.END_TAG: {
            String name = parser.getName().toLowerCase();
            if (name.equals("head")) {
              head = 0;
            }

            if (name.equals("a")) {
              // Clean up the style
              if (textColor.size() > 1) {
                popLast(textColor);
              }
              if (linkState > 0) {
                linkState--;
              }

              // Insert a DUMMY component if there are no children.
              if (currentLink.children.size() == 0) {
                RectItem c = new RectItem(0, 0, -1);
                elements.addElement(c);
                currentLink.children.addElement(c);
              }

              // Generate a widget
              widgets.addElement(currentLink);
              currentLink = null;
            } else if (name.equals("p")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the alignment
              if (textAlign.size() > 1) {
                popLast(textAlign);
              }
              addSpacer(((Integer) textAlign.lastElement()).intValue());

              // Spacing after the paragraph
              addLineBreak(lineHeight >> 1);
            } else if (name.equals("center")) {
              // End the line
              addLineBreak(1);

              // Restore the alignment
              if (textAlign.size() > 1) {
                popLast(textAlign);
              }
              addSpacer(((Integer) textAlign.lastElement()).intValue());
            } else if (name.equals("h1")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the font size
              if (fontSize.size() > 1) {
                popLast(fontSize);
              }
              if (bold > 0) {
                bold--;
              }

              // Spacing after the heading
              addLineBreak(lineHeight >> 2);
            } else if (name.equals("h2")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the font size
              if (fontSize.size() > 1) {
                popLast(fontSize);
              }
              if (bold > 0) {
                bold--;
              }

              // Spacing after the heading
              addLineBreak(lineHeight >> 2);
            } else if (name.equals("h3")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the font size
              if (fontSize.size() > 1) {
                popLast(fontSize);
              }
              if (bold > 0) {
                bold--;
              }

              // Spacing after the heading
              addLineBreak(lineHeight >> 2);
            } else if (name.equals("h4")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the font size
              if (fontSize.size() > 1) {
                popLast(fontSize);
              }
              if (bold > 0) {
                bold--;
              }

              // Spacing after the heading
              addLineBreak(lineHeight >> 2);
            } else if (name.equals("h5")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the font size
              if (fontSize.size() > 1) {
                popLast(fontSize);
              }
              if (bold > 0) {
                bold--;
              }

              // Spacing after the heading
              addLineBreak(lineHeight >> 2);
            } else if (name.equals("h6")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);

              // Restore the font size
              if (fontSize.size() > 1) {
                popLast(fontSize);
              }
              if (bold > 0) {
                bold--;
              }

              // Spacing after the heading
              addLineBreak(lineHeight >> 2);
            } else if (name.equals("b")) {
              if (bold > 0) {
                bold--;
              }
            } else if (name.equals("i")) {
              if (italic > 0) {
                italic--;
              }
            } else if (name.equals("strong")) {
              if (bold > 0) {
                bold--;
              }
            } else if (name.equals("form")) {
              currentForm = null;
            } else if (name.equals("ul")) {
              addLineBreak(lineHeight >> 1);
            } else if (name.equals("select")) {
              currentSelect = null;
            } else if (name.equals("span")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);
            } else if (name.equals("body")) {
              // Restore the previous styles
              popStyles(textColor, backgroundColor, textAlign);
            }
            break;
          }

          // Text
          case HtmlParser.TEXT: {
            boolean abort = false;
            if (head != 0) {
              abort = true;
            }

            // Text inside head is not shown.
            if (!abort) {
              addText(parser.getText(), ((Integer) fontSize.lastElement()).intValue(), (bold > 0), (italic > 0), linkState > 0, ((Integer) textColor.lastElement()).intValue(), ((Integer) backgroundColor.lastElement()).intValue(), currentLink);
            }

            break;
          }
        }

        // Advance to the next parser event.
        try {
          events = parser.next();
        } catch (Throwable t) {
        }
      }
    } catch (Throwable t) {
    }

    // Soft key labels
    if (autoSoftKeys) {
      SoftKeys.setLeftLabel("Select");
      SoftKeys.setRightLabel("Menu");
    } else {
      SoftKeys.setLeftLabel(null);
      SoftKeys.setRightLabel(null);
    }

    // Lay out the parsed page.
    layoutPage();

    // Focus first item automatically
    if (widgets.size() > 0 && isWidgetVisible(0)) {
      focusIndex = 0;
      ((Control) widgets.elementAt(0)).setEnabled(true);
    }

    // Done processing.
    fetcher.resume();

    // Redraw screen
    dirty = true;
  }

  /**
   * After the URL is handed to the platform, the application exits. If that throws, the loader
   * moves on.
   */
  private static void openExternal(HttpLoader fetcher) {
    // Request was cancelled
    if (fetcher.cancelled) {
      fetcher.resume();
      return;
    }

    // Unsupported content: hand the URL to the platform and exit.
    try {
      MocoBrowserMIDlet.instance.platformRequest(fetcher.getUrl());

      MocoBrowserMIDlet.exit();
    } catch (Throwable t) {
      t.printStackTrace();
      fetcher.resume();
    }
  }

  // Collects the current tag's attributes, keyed by lower-case name.
  private static Hashtable readAttributes(HtmlParser parser) {
    // Attributes are read from last to first, so when a name appears twice the first occurrence
    // wins. Names are lower-cased; values are kept as given.
    Hashtable attrs = new Hashtable(parser.getAttributeCount());
    for (int i = parser.getAttributeCount(); i-- != 0; ) {
      String name = parser.getAttributeName(i).toLowerCase();
      String value = parser.getAttributeValue(i);
      attrs.put(name, value);
    }
    return attrs;
  }

  // Breaks a text passage into word (TextCell) and whitespace (TextComponent) elements.
  private void addText(String text, int fontSize, boolean bold, boolean italic, boolean underline, int textColor, int backgroundColor, LinkItem currentLink) {
    if (text == null) {
      return;
    }
    if (text.length() == 0) {
      return;
    }
    int fontStyle = Font.STYLE_PLAIN;
    if (bold) {
      if (italic) {
        fontStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;
      } else {
        fontStyle = Font.STYLE_BOLD;
      }
    } else {
      if (italic) {
        fontStyle = Font.STYLE_ITALIC;
      }
    }
    int i = 0;
    boolean spaceMode = false;
    StringBuffer word = new StringBuffer();
    char c = text.charAt(0);

    // Leading whitespace starts in space mode.
    if (!isWhitespace(c)) {
      word.append(c);
      spaceMode = false;
    } else {
      spaceMode = true;
    }
    i++;

    // Split the text into words and whitespace runs.
    Component element = null;
    while (i < text.length()) {
      c = text.charAt(i);
      if (!spaceMode) {
        if (isWhitespace(c)) {
          // Whitespace ends the current word
          element = new TextCell(word, fontStyle, fontSize, textColor, backgroundColor, underline);
          elements.addElement(element);
          if (currentLink != null) {
            // Attach to the enclosing link
            currentLink.children.addElement(element);
          }
          spaceMode = true;
        } else {
          word.append(c);
        }
      } else {
        if (isWhitespace(c)) {
          // Consecutive whitespace collapses into one space element
        } else {
          // A word begins: emit one space element for the whitespace run
          element = new TextComponent(fontStyle, fontSize, underline);
          ((TextComponent) element).underlineColor = textColor;
          ((TextComponent) element).backgroundColor = backgroundColor;
          ((TextComponent) element).savedUnderlineColor = ((TextComponent) element).underlineColor;
          ((TextComponent) element).savedBackgroundColor = ((TextComponent) element).backgroundColor;
          elements.addElement(element);
          if (currentLink != null) {
            // Attach to the enclosing link
            currentLink.children.addElement(element);
          }
          spaceMode = false;

          // Start a new word.
          word = new StringBuffer();
          word.append(c);
        }
      }
      i++;
    }

    // Flush the last run.
    if (spaceMode) {
      // Trailing whitespace
      element = new TextComponent(fontStyle, fontSize, underline);
      ((TextComponent) element).underlineColor = textColor;
      ((TextComponent) element).backgroundColor = backgroundColor;
      ((TextComponent) element).savedUnderlineColor = ((TextComponent) element).underlineColor;
      ((TextComponent) element).savedBackgroundColor = ((TextComponent) element).backgroundColor;
      elements.addElement(element);
      if (currentLink != null) {
        // Attach to the enclosing link
        currentLink.children.addElement(element);
      }
    } else {
      // Trailing word
      element = new TextCell(word, fontStyle, fontSize, textColor, backgroundColor, underline);
      elements.addElement(element);
      if (currentLink != null) {
        // Attach to the enclosing link
        currentLink.children.addElement(element);
      }
    }
  }

  private static boolean isWhitespace(char c) {
    if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
      return true;
    } else {
      return false;
    }
  }

  private void addLineBreak(int height) {
    LineBreak lineBreak = new LineBreak(height);
    elements.addElement(lineBreak);
  }

  private void addSpacer(int size) {
    SpacerComponent spc = new SpacerComponent(size);
    elements.addElement(spc);
  }

  private void addAltImage(String url, String altText, LinkItem currentLink) {
    LabeledIcon icon = new LabeledIcon(url, this.unknownImage, altText, currentLink == null ? 0 : 2);

    // Attach image
    elements.addElement(icon);

    // Attach to the enclosing link, if any
    if (currentLink != null) {
      currentLink.children.addElement(icon);
    }
  }

  private void addImage(Image image, LinkItem currentLink) {
    LabeledIcon icon = new LabeledIcon(image, currentLink == null ? 0 : 2);

    // Attach image
    elements.addElement(icon);

    // Attach to the enclosing link, if any
    if (currentLink != null) {
      currentLink.children.addElement(icon);
    }
  }

  private void addInput(String inputName, String value) {
    // Create the view of the widget
    TextInput item = new TextInput(this, contentWidth, 1);
    elements.addElement(item);

    // Create the widget
    InputField inputField = new InputField(inputName, value, item);
    inputField.children.addElement(item);
    widgets.addElement(inputField);

    // Register with the enclosing form.
    if (currentForm != null) {
      currentForm.addParameter(inputField);
    }
  }

  /**
   * Hidden fields create no element or widget, and one outside a form is dropped.
   */
  private void addHidden(String inputName, String value) {
    // Hidden fields are not shown to the user.
    LabelParameter sp = new LabelParameter(inputName, value);

    // Register with the enclosing form.
    if (currentForm != null) {
      currentForm.addParameter(sp);
    }
  }

  private void addForm(String action, String method) {
    currentForm = new UrlBuilder(this, action, method);
    forms.addElement(currentForm);
  }

  /**
   * The button is bound to the form open at this point, which is null outside a form.
   */
  private void addSubmit(String text) {
    // Spacing before the button
    addLineBreak(lineHeight >> 2);

    // Create the button and its widget
    Focusable focusable = new Focusable(text);
    elements.addElement(focusable);
    KeyHandler item = new KeyHandler(currentForm, focusable);
    item.children.addElement(focusable);
    widgets.addElement(item);
  }

  private void addRule(int width) {
    RuleItem item = new RuleItem(width);
    elements.addElement(item);
  }

  private void addTextArea(String inputName) {
    // Create the view of the widget
    TextInput item = new TextInput(this, contentWidth, 3);
    elements.addElement(item);

    // Create the widget
    InputField inputField = new InputField(inputName, null, item);
    inputField.children.addElement(item);
    widgets.addElement(inputField);

    // Register with the enclosing form.
    if (currentForm != null) {
      currentForm.addParameter(inputField);
    }
  }

  private void addSelect(String name) {
    // Create the view of the widget
    ListBox item = new ListBox(contentWidth, contentY, contentHeight);
    elements.addElement(item);

    // Create the widget
    OptionsList optionsList = new OptionsList(name, item);
    optionsList.children.addElement(item);
    widgets.addElement(optionsList);

    // Register with the enclosing form.
    if (currentForm != null) {
      currentForm.addParameter(optionsList);
    }

    // Register for future OPTIONS
    currentSelect = optionsList;
  }

  private void addCheckbox(String name, String value, String checked) {
    // Create the view of the widget
    CheckBox item = new CheckBox();
    elements.addElement(item);

    // Create the widget
    ToggleParameter toggleParameter = new ToggleParameter(item, name, value);
    toggleParameter.children.addElement(item);
    widgets.addElement(toggleParameter);

    // Register with the enclosing form.
    if (currentForm != null) {
      currentForm.addParameter(toggleParameter);
    }

    // Initially checked?
    if (checked != null) {
      toggleParameter.setSent(true);
    }
  }

  private void addRadio(String name, String value, String checked) {
    // Generate the LineBreak for the widget
    addLineBreak(1);

    // Create the view of the widget
    RadioItem item = new RadioItem();
    elements.addElement(item);

    // Create the widget
    ButtonParameter buttonParameter = new ButtonParameter(item, name, value);
    buttonParameter.children.addElement(item);
    widgets.addElement(buttonParameter);

    // Add to the radio group of the same name
    ItemGroup radioGroup = null;
    boolean groupFound = false;
    // Radio buttons are grouped by name across the whole page, not per form.
    for (int i = radioGroups.size(); i-- != 0; ) {
      radioGroup = (ItemGroup) radioGroups.elementAt(i);
      if (radioGroup.getName().equals(buttonParameter.getName())) {
        groupFound = true;
        radioGroup.addItem(buttonParameter);
        break;
      }
    }
    if (!groupFound) {
      radioGroup = new ItemGroup(buttonParameter.getName());
      radioGroup.addItem(buttonParameter);
      radioGroups.addElement(radioGroup);
    }

    // Register with the enclosing form.
    if (currentForm != null) {
      currentForm.addParameter(buttonParameter);
    }

    // Initially checked?
    if (checked != null) {
      buttonParameter.setSent(true);
    }
  }

  // Parses a meta refresh value of the form "<seconds>[; url=<target>]".
  // Without a target the current URL is reloaded.
  private void handleMetaRefresh(String content, String currentUrl) {
    String target = currentUrl;
    int delay = 30;
    int separator = content.indexOf(';');
    if (separator >= 0) {
      String head = content.substring(0, separator).trim();
      try {
        delay = Integer.parseInt(head);
      } catch (Throwable t) {
      }
      content = content.substring(separator + 1).trim();
      int i = content.toLowerCase().indexOf("url=");
      if (i >= 0) {
        target = content.substring(i + 4).trim();
      } else {
        target = content;
      }
      if (target.indexOf("jad://") == 0) {
        // URLs of the form jad://<key> are read from the application descriptor
        target = MocoBrowserMIDlet.getProperty(target.substring(6));
      }
    } else {
      // Only the delay is given.
      try {
        delay = Integer.parseInt(content.trim());
      } catch (Throwable t) {
      }
    }

    // Schedule the refresh.
    refreshDelay = delay * 1000;
    // The target is resolved now, against baseUrl as it is during the parse. refreshDelay is in
    // milliseconds.
    refreshUrl = resolveUrl(target);
  }

  private void addTitleRow(String title) {
    // Add the line break
    addLineBreak(lineHeight >> 2);

    // Add the line
    elements.addElement(new RectItem(contentWidth, 1, 0xdddddd));

    // Add the head
    addText(title, Font.SIZE_MEDIUM, true, false, false, 0, 0xbbbbbb, null);

    // Fill the rest of the row
    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // The width is measured with bold medium, the style passed to addText for the title. For
    // contentWidth 170 and a title 60 pixels wide, the filler is 110.
    elements.addElement(new RectItem(contentWidth - font.stringWidth(title), font.getHeight(), 0xbbbbbb));
    elements.addElement(new RectItem(contentWidth, 1, 0x999999));

    // Insert the line break
    addLineBreak(lineHeight >> 2);
  }

  /**
   * Lines are filled greedily. Every block that ends with a LineBreak holds that break as an item,
   * and contentTotalHeight is the sum of all block heights.
   */
  private void layoutPage() {
    blocks.removeAllElements();
    contentTotalHeight = 0;
    int align = Graphics.LEFT;
    LayoutContainer currentBlock = new LayoutContainer(align);
    for (int i = 0, n = elements.size(); i < n; i++) {
      Component element = (Component) elements.elementAt(i);
      if (element instanceof LineBreak) {
        currentBlock.addItem(element);
        blocks.addElement(currentBlock);

        contentTotalHeight += currentBlock.maxHeight;
        currentBlock = new LayoutContainer(align);
      } else {
        // A spacer only changes the alignment of following lines
        if (element instanceof SpacerComponent) {
          // A spacer only sets the alignment used for the next new block; the block being filled
          // keeps its alignment.
          align = ((SpacerComponent) element).getSize();
          continue;
        } else if (currentBlock.totalWidth + element.width > contentWidth) {
          // Add the current line
          blocks.addElement(currentBlock);
          contentTotalHeight += currentBlock.maxHeight;

          // Move on to the next block
          currentBlock = new LayoutContainer(align);
        }

        // At the start of a line
        if (currentBlock.items.size() == 0) {
          if (element instanceof TextCell) {
            // If an item is too long to be placed on a single line,
            // divide the TextCell into a few smaller units.
            if (element.width > contentWidth) {
              TextCell textCell = (TextCell) element;
              String content = textCell.getText();
              Font font = textCell.getFont();
              int underlineColor = textCell.underlineColor;
              boolean underline = textCell.underlined;

              // Determine a set of smaller units
              int blockStart = 0;
              int currentWidth = 0;
              for (int j = 0; j < content.length(); j++) {
                currentWidth += font.charWidth(content.charAt(j));
                // Character widths are added up until they exceed the line. Characters before j
                // form one piece, and character j starts the next. For a width of 170, a word 400
                // pixels wide becomes about three lines.
                if (currentWidth > contentWidth) {
                  currentBlock.addItem(new TextCell(content.substring(blockStart, j), font, underlineColor, underline));
                  blockStart = j;
                  currentWidth = font.charWidth(content.charAt(blockStart));
                  blocks.addElement(currentBlock);
                  contentTotalHeight += currentBlock.maxHeight;

                  currentBlock = new LayoutContainer(align);
                }
              }
              currentBlock.addItem(new TextCell(content.substring(blockStart), font, underlineColor, underline));
              continue;
            }
          }
          // Spaces and zero-size rectangles at the start of a line go to the overlay list, so they
          // take no width and a line never starts with a gap.
          if (element instanceof TextComponent || (element instanceof RectItem && element.width == 0 && element.height == 0)) {
            // Spaces and empty rectangles at the start of a line go to the block's overlay list.
            currentBlock.addOverlay(element);
            continue;
          }
        }
        currentBlock.addItem(element);
      }
    }

    // Add the last line
    if (currentBlock.items.size() > 0) {
      blocks.addElement(currentBlock);
      contentTotalHeight += currentBlock.maxHeight;
    }

    // Position the new blocks.
    layoutItems();
  }

  /**
   * Each call pushes exactly one entry onto each of the three stacks and adds one spacer, even
   * when css is null. This is what lets the matching end tag pop once without checking. If a style
   * attribute is present, any property it omits falls back to black, no background and left
   * alignment, not to the enclosing values.
   */
  private void applyStyle(String css, Vector textColor, Vector backgroundColor, Vector textAlign) {
    int currentColor = 0;
    int currentBackground = -1;
    int currentAlignment = Graphics.LEFT;
    if (css == null) {
      // Inherit the enclosing values
      if (textColor.size() > 0) {
        currentColor = ((Integer) textColor.lastElement()).intValue();
      }
      if (backgroundColor.size() > 0) {
        currentBackground = ((Integer) backgroundColor.lastElement()).intValue();
      }
      if (textAlign.size() > 0) {
        currentAlignment = ((Integer) textAlign.lastElement()).intValue();
      }
    } else {
      // Parse inline CSS
      Tokenizer styleTokenizer = new Tokenizer();
      styleTokenizer.reset(css, ";");
      while (styleTokenizer.hasMoreTokens()) {
        // Extract key = value
        String cssRule = styleTokenizer.nextToken();
        Tokenizer ruleTokenizer = new Tokenizer();
        ruleTokenizer.reset(cssRule, ":");
        String key = null;
        String value = null;
        if (ruleTokenizer.hasMoreTokens()) {
          key = ruleTokenizer.nextToken().trim().toLowerCase();
        }
        if (ruleTokenizer.hasMoreTokens()) {
          value = ruleTokenizer.nextToken().trim();
          while (ruleTokenizer.hasMoreTokens()) {
            value += ":" + ruleTokenizer.nextToken().trim(); // Rejoin values containing colons, e.g. URLs
          }
        }
        if (key != null) {
          // Handle different css styles
          if (key.equals("color")) {
            currentColor = parseColor(value);
          } else if (key.equals("background-color")) {
            currentBackground = parseColor(value);
          } else if (key.equals("background-image")) {
            try {
              // The value is expected as url(...). For example url('bg.png') is cut to 'bg.png',
              // and the quotes are then removed to give bg.png. A value too short for the cut
              // throws, and the outer catch ignores the property.
              String url = value.substring(4, value.length() - 1).trim();
              if (url.startsWith("'")) {
                url = url.substring(1);
              }
              if (url.endsWith("'")) {
                url = url.substring(0, url.length() - 1);
              }
              url = url.trim();

              // Convert from Relative to Absolute
              if (!url.startsWith("http")) {
                if (!url.startsWith("/")) {
                  url = "/" + url;
                }
                url = baseUrl + url;
              }

              // Attempt to fetch Image from Cache
              backgroundImage = imageCache.get(url);

              // Not cached: load the image synchronously from the server.
              if (backgroundImage == null) {
                // This fetch blocks the parse until the whole body has arrived. Any failure leaves
                // backgroundImage null and the page without a background image.
                InputConnection connection = null;
                InputStream source = null;
                try {
                  connection = (InputConnection) Connector.open(url);
                  source = connection.openInputStream();
                  ByteArrayOutputStream destination = new ByteArrayOutputStream();
                  byte[] buffer = new byte[512];
                  int len;
                  while ((len = source.read(buffer)) != -1) {
                    destination.write(buffer, 0, len);
                  }
                  byte[] data = destination.toByteArray();
                  backgroundImage = Image.createImage(data, 0, data.length);

                  // Store in cache
                  imageCache.put(url, backgroundImage);
                } catch (Throwable t) {
                } finally {
                  try {
                    source.close();
                  } catch (Throwable t) {
                  }
                  try {
                    connection.close();
                  } catch (Throwable t) {
                  }
                }
              }
            } catch (Throwable t) {
            }
          } else if (key.equals("text-align") && value != null) {
            value = value.toLowerCase();
            if (value.equals("center")) {
              currentAlignment = Graphics.HCENTER;
            } else if (value.equals("right")) {
              currentAlignment = Graphics.RIGHT;
            } else {
              currentAlignment = Graphics.LEFT;
            }
          }
        }
      }
    }

    // Push the resulting style
    textColor.addElement(new Integer(currentColor));
    backgroundColor.addElement(new Integer(currentBackground));
    textAlign.addElement(new Integer(currentAlignment));
    addSpacer(currentAlignment);
  }

  /**
   * The bottom entries stay, and the spacer restores the alignment that is now on top.
   */
  private void popStyles(Vector textColor, Vector backgroundColor, Vector textAlign) {
    if (textColor.size() > 1) {
      popLast(textColor);
    }
    if (backgroundColor.size() > 1) {
      popLast(backgroundColor);
    }
    if (textAlign.size() > 1) {
      popLast(textAlign);
    }
    addSpacer(((Integer) textAlign.lastElement()).intValue());
  }

  /**
   * Does nothing on an empty vector.
   */
  private static void popLast(Vector vector) {
    if (vector.size() > 0) {
      vector.removeElementAt(vector.size() - 1);
    }
  }

  /**
   * A three-digit colour repeats each digit: "#f80" gives 0xff8800, since 15*17 = 255 and 8*17 =
   * 136. A value that fails to parse keeps only the components read before the failure, so "red"
   * or null gives black.
   */
  private static int parseColor(String colorString) {
    int r = 0;
    int g = 0;
    int b = 0;
    try {
      if (colorString.charAt(0) == '#') {
        colorString = colorString.substring(1);
      }
      if (colorString.length() == 3) {
        r = Integer.parseInt(colorString.substring(0, 1), 16) * 17;
        g = Integer.parseInt(colorString.substring(1, 2), 16) * 17;
        b = Integer.parseInt(colorString.substring(2, 3), 16) * 17;
      } else {
        r = Integer.parseInt(colorString.substring(0, 2), 16);
        g = Integer.parseInt(colorString.substring(2, 4), 16);
        b = Integer.parseInt(colorString.substring(4, 6), 16);
      }
    } catch (Throwable t) {
    }
    return (r << 16) | (g << 8) | b;
  }
}
