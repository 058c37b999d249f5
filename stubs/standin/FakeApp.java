// Stand-in for a mobile device running the app under test, because real devices (and Appium on
// them) cannot be had on this machine. The app is a set of XML screens like `uiautomator dump`
// gives; this class keeps the device's state (screen stack, texts, scroll, orientation, keyboard)
// and answers what the Appium endpoints ask of it.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FakeApp {

  public static final String FIRST_SCREEN = "home";
  public static final String ELEMENT_KEY = "element-6066-11e4-a52e-4f735466cecf";
  static final int WIDTH = 1080;
  static final int HEIGHT = 1920;
  /** Attributes every element of the page source has, in this order, with their defaults. */
  private static final String[][] ATTRS = {{"text", ""}, {"resource-id", ""}, {"class", null},
      {"content-desc", ""}, {"clickable", "false"}, {"enabled", "true"}, {"focused", "false"},
      {"scrollable", "false"}, {"selected", "false"}, {"displayed", "true"}, {"bounds", null}};
  /** Attributes only the stand-in reads; they are left out of the page source. */
  private static final List<String> OWN_ATTRS = List.of("target", "url", "popup");

  /** A W3C error, answered with its HTTP status. */
  public static class Failure extends Exception {
    private static final long serialVersionUID = 1L;
    final String error;

    Failure(String error, String message) {
      super(message);
      this.error = error;
    }

    int status() {
      switch (error) {
      case "invalid argument":
      case "invalid selector":
      case "invalid element state":
        return 400;
      case "unknown error":
      case "session not created":
        return 500;
      default:
        return 404;
      }
    }
  }

  /** One screen on the stack: its own DOM (texts typed into it stay) and scroll offsets. */
  private static class Screen {
    String name;
    Document doc;
    Map<Element, Integer> scroll = new IdentityHashMap<>();
  }

  /** The current screen as the device shows it: what the page source holds and find searches. */
  private static class View {
    Document doc;
    Map<Node, Element> model = new IdentityHashMap<>();
    Map<Element, Element> shown = new IdentityHashMap<>();
    Map<Element, int[]> rect = new IdentityHashMap<>();
  }

  private final File screensDir;
  private final String serverUrl;
  private final Deque<Screen> stack = new ArrayDeque<>();
  private final Map<String, Element> elements = new HashMap<>();
  private final Map<Element, String> elementIds = new IdentityHashMap<>();
  private boolean landscape;
  private boolean keyboardShown;

  public FakeApp(String screensDir, String serverUrl) {
    this.screensDir = new File(screensDir);
    this.serverUrl = serverUrl;
  }

  // ---- app life cycle and navigation

  /** Launch, start activity and activate: the app's first screen, scroll reset. */
  public synchronized void launch() throws Failure {
    stack.clear();
    keyboardShown = false;
    open(FIRST_SCREEN);
  }

  public synchronized void terminate() {
    stack.clear();
    keyboardShown = false;
  }

  /** BACK: the previous screen (or a dialog closes); on the first screen the app leaves. */
  public synchronized void back() {
    stack.poll();
    keyboardShown = false;
  }

  private void open(String name) throws Failure {
    Screen current = stack.peek();
    if (current != null && current.name.equals(name)) {
      return;
    }
    Screen s = new Screen();
    s.name = name;
    s.doc = load(name);
    // the item that leads to this screen (e.g. its tab in the navigation bar) is selected
    for (Element e : descendants(s.doc.getDocumentElement())) {
      if (name.equals(e.getAttribute("target"))) {
        e.setAttribute("selected", "true");
      }
    }
    stack.push(s);
    keyboardShown = false;
    String popup = s.doc.getDocumentElement().getAttribute("popup");
    if (!popup.isEmpty()) {
      open(popup);
    }
  }

  private Document load(String name) throws Failure {
    File f = new File(screensDir, name + ".xml");
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
      for (Element inc : descendants(doc.getDocumentElement())) {
        if (inc.getTagName().equals("include")) {
          Document part = load(inc.getAttribute("screen"));
          for (Element c : children(part.getDocumentElement())) {
            inc.getParentNode().insertBefore(doc.importNode(c, true), inc);
          }
          inc.getParentNode().removeChild(inc);
        }
      }
      return doc;
    } catch (Failure e) {
      throw e;
    } catch (Exception e) {
      throw new Failure("unknown error", "cannot load screen " + f + ": " + e);
    }
  }

  // ---- what the device shows

  public synchronized int[] windowSize() {
    return landscape ? new int[] {HEIGHT, WIDTH} : new int[] {WIDTH, HEIGHT};
  }

  public synchronized boolean isLandscape() {
    return landscape;
  }

  public synchronized void setLandscape(boolean landscape) {
    this.landscape = landscape;
  }

  public synchronized boolean isKeyboardShown() {
    return keyboardShown;
  }

  public synchronized void hideKeyboard() {
    keyboardShown = false;
  }

  public synchronized String source() {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      StringWriter w = new StringWriter();
      t.transform(new DOMSource(view().doc), new StreamResult(w));
      return w.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Builds the current screen as shown: items of a scrollable container are shifted by its scroll
   * offset and clipped to it (items outside are not there, as in a RecyclerView), and in landscape
   * the layout is stretched to the turned window.
   */
  private View view() {
    View v = new View();
    try {
      v.doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Element root = v.doc.createElement("hierarchy");
    root.setAttribute("rotation", landscape ? "1" : "0");
    root.setAttribute("width", String.valueOf(windowSize()[0]));
    root.setAttribute("height", String.valueOf(windowSize()[1]));
    v.doc.appendChild(root);
    Screen s = stack.peek();
    if (s != null) {
      for (Element c : children(s.doc.getDocumentElement())) {
        show(v, s, c, root, 0, null);
      }
    }
    return v;
  }

  private void show(View v, Screen s, Element m, Element parent, int dy, int[] clip) {
    int[] b = bounds(m);
    b[1] -= dy;
    b[3] -= dy;
    if (clip != null) {
      b = new int[] {Math.max(b[0], clip[0]), Math.max(b[1], clip[1]), Math.min(b[2], clip[2]),
          Math.min(b[3], clip[3])};
      if (b[0] >= b[2] || b[1] >= b[3]) {
        return;
      }
    }
    int[] r = b;
    if (landscape) {
      r = new int[] {b[0] * HEIGHT / WIDTH, b[1] * WIDTH / HEIGHT, b[2] * HEIGHT / WIDTH,
          b[3] * WIDTH / HEIGHT};
    }
    Element e = v.doc.createElement(m.getTagName());
    for (String[] a : ATTRS) {
      String value = m.hasAttribute(a[0]) ? m.getAttribute(a[0]) : a[1];
      if (a[0].equals("class") && value == null) {
        value = m.getTagName();
      } else if (a[0].equals("bounds")) {
        value = "[" + r[0] + "," + r[1] + "][" + r[2] + "," + r[3] + "]";
      }
      e.setAttribute(a[0], value);
    }
    NamedNodeMap attrs = m.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      String name = attrs.item(i).getNodeName();
      if (!e.hasAttribute(name) && !OWN_ATTRS.contains(name)) {
        e.setAttribute(name, attrs.item(i).getNodeValue());
      }
    }
    parent.appendChild(e);
    v.model.put(e, m);
    v.shown.put(m, e);
    v.rect.put(m, r);
    if ("true".equals(m.getAttribute("scrollable"))) {
      dy += s.scroll.getOrDefault(m, 0);
      clip = b;
    }
    for (Element c : children(m)) {
      show(v, s, c, e, dy, clip);
    }
  }

  // ---- elements

  /**
   * W3C find. xpath is XPath 1.0 over the page source; id is the resource-id (also without the
   * package part), class name / tag name the class, name the name or text, accessibility id the
   * content-desc; a css selector only as #id, .class or *[name='x']. Only displayed elements count.
   */
  public synchronized List<String> find(String using, String value, String fromId) throws Failure {
    View v = view();
    Node ctx = v.doc;
    if (fromId != null) {
      ctx = v.shown.get(element(fromId, v));
    }
    if ("css selector".equals(using)) {
      Matcher name = Pattern.compile("\\*\\[name=(['\"])(.*)\\1\\]").matcher(value);
      if (value.startsWith("#")) {
        using = "id";
        value = cssUnescape(value.substring(1));
      } else if (value.startsWith(".")) {
        using = "class name";
        value = cssUnescape(value.substring(1));
      } else if (name.matches()) {
        using = "name";
        value = cssUnescape(name.group(2));
      }
    }
    List<Element> found = new ArrayList<>();
    if ("xpath".equals(using)) {
      try {
        NodeList nl = (NodeList) XPathFactory.newInstance().newXPath().evaluate(value, ctx, XPathConstants.NODESET);
        for (int i = 0; i < nl.getLength(); i++) {
          if (v.model.containsKey(nl.item(i))) {
            found.add((Element) nl.item(i));
          }
        }
      } catch (XPathExpressionException e) {
        throw new Failure("invalid selector", "invalid xpath " + value + ": " + e.getMessage());
      }
    } else {
      List<Element> all = descendants(ctx instanceof Document ? ((Document) ctx).getDocumentElement() : (Element) ctx);
      for (Element e : all) {
        String rid = e.getAttribute("resource-id");
        boolean match;
        switch (using) {
        case "id":
          match = rid.equals(value) || rid.endsWith(":id/" + value);
          break;
        case "class name":
        case "tag name":
          match = e.getAttribute("class").equals(value);
          break;
        case "name":
          match = e.getAttribute("name").equals(value) || e.getAttribute("text").equals(value);
          break;
        case "accessibility id":
          match = e.getAttribute("content-desc").equals(value);
          break;
        default:
          throw new Failure("no such element", "locator strategy " + using + " is not supported by the stand-in device");
        }
        if (match) {
          found.add(e);
        }
      }
    }
    List<String> ids = new ArrayList<>();
    for (Element e : found) {
      if (!"false".equals(e.getAttribute("displayed"))) {
        ids.add(idOf(v.model.get(e)));
      }
    }
    return ids;
  }

  private static String cssUnescape(String s) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 >= s.length()) {
        b.append(c);
        continue;
      }
      int j = i + 1;
      while (j < s.length() && j < i + 7 && Character.digit(s.charAt(j), 16) >= 0) {
        j++;
      }
      if (j > i + 1) {
        b.appendCodePoint(Integer.parseInt(s.substring(i + 1, j), 16));
        i = (j < s.length() && s.charAt(j) == ' ') ? j : j - 1;
      } else {
        b.append(s.charAt(++i));
      }
    }
    return b.toString();
  }

  private String idOf(Element m) {
    String id = elementIds.get(m);
    if (id == null) {
      id = UUID.randomUUID().toString();
      elementIds.put(m, id);
      elements.put(id, m);
    }
    return id;
  }

  /** The element of an id; it must be on the window now, else it is stale. */
  private Element element(String id, View v) throws Failure {
    Element m = elements.get(id);
    if (m == null) {
      throw new Failure("no such element", "no element with id " + id);
    }
    if (!v.shown.containsKey(m)) {
      throw new Failure("stale element reference", "element " + id + " is no longer on the screen");
    }
    return m;
  }

  /** An attribute as the page source shows it (null if it has none); name is content-desc or text. */
  public synchronized String attribute(String id, String name) throws Failure {
    View v = view();
    Element e = v.shown.get(element(id, v));
    switch (name) {
    case "resourceId":
      name = "resource-id";
      break;
    case "contentDescription":
      name = "content-desc";
      break;
    case "className":
      name = "class";
      break;
    case "name":
      return e.getAttribute("content-desc").isEmpty() ? e.getAttribute("text") : e.getAttribute("content-desc");
    default:
    }
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  /** x, y, width, height on the window. */
  public synchronized int[] rect(String id) throws Failure {
    View v = view();
    int[] r = v.rect.get(element(id, v));
    return new int[] {r[0], r[1], r[2] - r[0], r[3] - r[1]};
  }

  /** A tap on the element: see {@link #tap(Element)}. */
  public synchronized String click(String id) throws Failure {
    return tap(element(id, view()));
  }

  /**
   * The tap is handled by the nearest clickable element around it: a text field takes the focus
   * and shows the keyboard, target="screen" opens that screen (target="back" goes back), and a
   * url="..." is fetched by the app: its URL ({serverUrl} replaced) is returned, else null.
   */
  private String tap(Element e) throws Failure {
    while (e != null && !"true".equals(e.getAttribute("clickable"))) {
      e = e.getParentNode() instanceof Element ? (Element) e.getParentNode() : null;
    }
    if (e == null || "false".equals(e.getAttribute("enabled"))) {
      return null;
    }
    if (isTextField(e)) {
      focus(e);
      return null;
    }
    String target = e.getAttribute("target");
    String url = e.getAttribute("url");
    if (target.equals("back")) {
      back();
    } else if (!target.isEmpty()) {
      open(target);
    }
    return url.isEmpty() ? null : url.replace("{serverUrl}", serverUrl);
  }

  private static boolean isTextField(Element e) {
    return e.getTagName().endsWith("EditText") || e.getAttribute("class").endsWith("EditText");
  }

  private void focus(Element field) {
    for (Element e : descendants(field.getOwnerDocument().getDocumentElement())) {
      e.removeAttribute("focused");
    }
    field.setAttribute("focused", "true");
    keyboardShown = true;
  }

  /** Send keys: the text is added to the field's text (W3C special keys left out). */
  public synchronized void type(String id, String text) throws Failure {
    Element e = element(id, view());
    if (!isTextField(e)) {
      throw new Failure("invalid element state", "element " + id + " is not a text field");
    }
    focus(e);
    e.setAttribute("text", e.getAttribute("text") + text.replaceAll("[\uE000-\uF8FF]", ""));
  }

  public synchronized void clear(String id) throws Failure {
    Element e = element(id, view());
    if (!isTextField(e)) {
      throw new Failure("invalid element state", "element " + id + " is not a text field");
    }
    e.setAttribute("text", "");
  }

  // ---- W3C pointer actions

  /**
   * Plays the pointer sources of a W3C actions request: a press and release at about the same
   * point taps there; a vertical move between them scrolls the scrollable container it started
   * on by the moved distance (upwards shows items further down). Returns a URL a tap made the
   * app fetch, else null.
   */
  public synchronized String perform(JsonArray sources) throws Failure {
    String url = null;
    for (JsonElement src : sources) {
      JsonObject source = src.getAsJsonObject();
      if (!"pointer".equals(source.get("type").getAsString())) {
        continue;
      }
      double x = 0, y = 0, downX = 0, downY = 0;
      boolean down = false;
      for (JsonElement a : source.getAsJsonArray("actions")) {
        JsonObject action = a.getAsJsonObject();
        switch (action.get("type").getAsString()) {
        case "pointerMove":
          double ax = action.has("x") ? action.get("x").getAsDouble() : 0;
          double ay = action.has("y") ? action.get("y").getAsDouble() : 0;
          JsonElement origin = action.get("origin");
          if (origin != null && origin.isJsonObject()) {
            View v = view();
            int[] r = v.rect.get(element(origin.getAsJsonObject().get(ELEMENT_KEY).getAsString(), v));
            ax += (r[0] + r[2]) / 2.0;
            ay += (r[1] + r[3]) / 2.0;
          } else if (origin != null && "pointer".equals(origin.getAsString())) {
            ax += x;
            ay += y;
          }
          x = ax;
          y = ay;
          break;
        case "pointerDown":
          down = true;
          downX = x;
          downY = y;
          break;
        case "pointerUp":
          if (down && Math.abs(x - downX) < 20 && Math.abs(y - downY) < 20) {
            String u = tapAt(x, y);
            url = u != null ? u : url;
          } else if (down) {
            scroll(downX, downY, y);
          }
          down = false;
          break;
        default:
        }
      }
    }
    return url;
  }

  private String tapAt(double x, double y) throws Failure {
    View v = view();
    Element hit = null;
    for (Element e : descendants(v.doc.getDocumentElement())) {
      if (contains(v.rect.get(v.model.get(e)), x, y)) {
        hit = v.model.get(e);
      }
    }
    return hit == null ? null : tap(hit);
  }

  private void scroll(double x, double fromY, double toY) {
    View v = view();
    Element list = null;
    for (Element e : descendants(v.doc.getDocumentElement())) {
      if ("true".equals(e.getAttribute("scrollable")) && contains(v.rect.get(v.model.get(e)), x, fromY)) {
        list = v.model.get(e);
      }
    }
    if (list == null) {
      return;
    }
    int bottom = bounds(list)[3];
    for (Element c : descendants(list)) {
      bottom = Math.max(bottom, bounds(c)[3]);
    }
    double distance = (fromY - toY) * (landscape ? (double) HEIGHT / WIDTH : 1);
    Screen s = stack.peek();
    int offset = s.scroll.getOrDefault(list, 0) + (int) Math.round(distance);
    s.scroll.put(list, Math.max(0, Math.min(offset, bottom - bounds(list)[3])));
  }

  private static boolean contains(int[] r, double x, double y) {
    return r != null && x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
  }

  // ---- DOM helpers

  private static int[] bounds(Element e) {
    String[] n = e.getAttribute("bounds").replaceAll("[^0-9,-]+", ",").replaceAll("^,|,$", "").split(",");
    if (n.length != 4) {
      return new int[] {0, 0, WIDTH, HEIGHT};
    }
    return new int[] {Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])};
  }

  static List<Element> children(Element e) {
    List<Element> list = new ArrayList<>();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        list.add((Element) n);
      }
    }
    return list;
  }

  /** All elements below e, in document order (e itself not included). */
  static List<Element> descendants(Element e) {
    List<Element> list = new ArrayList<>();
    for (Element c : children(e)) {
      list.add(c);
      list.addAll(descendants(c));
    }
    return list;
  }
}
