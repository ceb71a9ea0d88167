package unnamed;

final public class Record {
  public int code;
  public int priority;
  public boolean enabled;
  public String label;
  public String url;
  public boolean ready;

  public Record() {}

  public Record(int code, String label, int priority, boolean enabled, String url)
  {
    this.code = code;
    this.label = label;

    this.priority = priority;
    this.enabled = enabled;
    this.url = url;
  }

  /**
   * priority and enabled keep their defaults of 0 and false, and ready starts false.
   */
  public Record(int code, String label, String url)
  {
    this.code = code;
    this.label = label;
    this.url = url;
  }
}
