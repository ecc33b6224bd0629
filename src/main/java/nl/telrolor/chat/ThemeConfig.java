/*
 * Builds the chat UI's color palette. Each field starts at a dark default. The from method reads
 * an optional theme object from JSON, replacing each color whose string parses and keeping the
 * default otherwise.
 */
package nl.telrolor.chat;

import android.graphics.Color;

import org.json.JSONObject;

public class ThemeConfig {
  public int background = Color.parseColor("#000000");
  public int surface = Color.parseColor("#212121");
  public int surfaceAlt = Color.parseColor("#2F2F2F");
  public int text = Color.parseColor("#F5F5F5");
  public int muted = Color.parseColor("#B4B4B4");
  public int border = Color.parseColor("#3A3A3A");
  public int accent = Color.parseColor("#4D6BFE");
  public int accentText = Color.WHITE;
  public int danger = Color.parseColor("#FF5A5F");
  public int userBubble = Color.parseColor("#2F2F2F");
  public int assistantBubble = Color.parseColor("#212121");

  /**
   * Null data, or a theme key that is missing or not an object, returns all defaults; otherwise
   * each of the eleven keys is read separately, so one bad value leaves the others untouched.
   */
  public static ThemeConfig from(JSONObject data) {
    ThemeConfig config = new ThemeConfig();
    JSONObject theme = data == null ? null : data.optJSONObject("theme");
    if (theme == null) {
      return config;
    }
    config.background = readColor(theme, "background", config.background);
    config.surface = readColor(theme, "surface", config.surface);
    // JSON keys are snake_case, so surface_alt fills surfaceAlt and the same holds for
    // accent_text, user_bubble and assistant_bubble.
    config.surfaceAlt = readColor(theme, "surface_alt", config.surfaceAlt);
    config.text = readColor(theme, "text", config.text);
    config.muted = readColor(theme, "muted", config.muted);
    config.border = readColor(theme, "border", config.border);
    config.accent = readColor(theme, "accent", config.accent);
    config.accentText = readColor(theme, "accent_text", config.accentText);
    config.danger = readColor(theme, "danger", config.danger);
    config.userBubble = readColor(theme, "user_bubble", config.userBubble);
    config.assistantBubble = readColor(theme, "assistant_bubble", config.assistantBubble);
    return config;
  }

  private static int readColor(JSONObject theme, String key, int fallback) {
    try {
      // A missing key, or a string parseColor rejects such as "blue-ish", throws and lands in the
      // catch, which returns the fallback; "#4D6BFE", or the alpha form "#804D6BFE", parses.
      return Color.parseColor(theme.optString(key));
    } catch (Exception e) {
      return fallback;
    }
  }
}
