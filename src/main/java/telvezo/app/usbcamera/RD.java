/*
 * Maps a resource type and name to its integer ID by reading the public static fields of the
 * nested classes of RConfig.Rclass, so resources can be looked up by string. Each type-specific
 * method delegates to resolveId, which caches both the nested classes and every resolved ID.
 */
package telvezo.app.usbcamera;

import java.lang.reflect.Field;
import java.util.HashMap;

public class RD {
  /**
   * Keyed by type and name joined with a space, e.g. "layout list".
   */
  private static final HashMap<String, Integer> resCache = new HashMap<>();
  private static final HashMap<String, Class> kclassCache = new HashMap<>();

  public static int attr(String name) {
    return resolveId("attr", name);
  }
  public static int drawable(String name) {
    return resolveId("drawable", name);
  }
  public static int id(String name) {
    return resolveId("id", name);
  }
  public static int layout(String name) {
    return resolveId("layout", name);
  }
  public static int menu(String name) {
    return resolveId("menu", name);
  }
  public static int raw(String name) {
    return resolveId("raw", name);
  }
  private static int resolveId(String resourceType, String name) {
    String cacheKey = resourceType + " " + name;
    Integer cachedValue = resCache.get(cacheKey);
    if (cachedValue != null) {
      return cachedValue;
    }
    Class kclass = kclassCache.get(resourceType);
    // On a miss all nested classes are registered at once by simple name; a type still absent
    // afterwards throws.
    if (kclass == null) {
      Class[] innerClasses = RConfig.Rclass.getClasses();
      for (Class innerClass : innerClasses) {
        kclassCache.put(innerClass.getSimpleName(), innerClass);
      }
      kclass = kclassCache.get(resourceType);
      if (kclass == null) {
        throw new RuntimeException("Invalid class: " + resourceType);
      }
    }
    int id;
    try {
      Field field = kclass.getField(name);
      // getInt with a null receiver reads a static field; a name with no public field becomes a
      // RuntimeException naming it.
      id = field.getInt(null);
      cachedValue = Integer.valueOf(id);
    } catch (NoSuchFieldException e) {
      throw new RuntimeException("Invalid name: " + name);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    resCache.put(cacheKey, cachedValue);
    return id;
  }
  public static int string(String name) {
    return resolveId("string", name);
  }
  public static int xml(String name) {
    return resolveId("xml", name);
  }
}
