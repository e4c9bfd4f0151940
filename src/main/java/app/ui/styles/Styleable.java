/*
 * Static id arrays, one per attribute group; the ids ascend numerically within every array.
 */
package app.ui.styles;

/** Attribute id arrays used for styleable lookups. */
public final class Styleable {

  public static final int[] sdkAttrs = {
      16843173,
      16843551,
      2130903084,
  };

  public static final int[] scanAttrs = {
      2130903415,
      2130903416,
      2130903417,
      2130903418,
      2130903419,
      2130903420,
      2130903421,
  };

  /**
   * The largest group has ten ids: five in the lower range followed by five in the higher range.
   */
  public static final int[] viewAttrs = {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      2130903413,
      2130903422,
      2130903423,
      2130903424,
      2130903951,
  };

  public static final int[] colorAttrs = {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051,
  };

  /**
   * Its first id is the same value that opens sdkAttrs, so both groups include that attribute.
   */
  public static final int[] buttonAttrs = {
      16843173,
      16844052,
  };
}
