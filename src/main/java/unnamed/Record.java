package unnamed;

final public class Record {
  public int code;
  public int selected;
  public boolean enabled;
  public String label;
  public String abbr;
  public boolean region;

  public Record() {}

  public Record(int code, String label, int selected, boolean enabled, String abbr)
  {
    this.code = code;
    this.label = label;

    this.selected = selected;
    this.enabled = enabled;
    this.abbr = abbr;
  }

  /**
   * selected and enabled keep their defaults of 0 and false, and region starts false.
   */
  public Record(int code, String label, String abbr)
  {
    this.code = code;
    this.label = label;
    this.abbr = abbr;
  }
}
