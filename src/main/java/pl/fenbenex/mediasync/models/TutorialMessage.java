/*
 * Holds one tutorial entry: a numeric id, a title and its message text.
 */
package pl.fenbenex.mediasync.models;

public class TutorialMessage {
  public int id;
  public String title;
  public String message;
}
