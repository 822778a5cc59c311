/*
 * Reads a record's label, description and flag bits from a stream, in that order, then may replace
 * the label with localized Like or Unlike text.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ContactRecord
{
  public PostEntry owner;
  public String label;
  public String description;
  private int flags;
  public final boolean hasFlag(int flags)
  {
    if ((this.flags & flags) != 0 ) return true;
    return false;
  }
  public ContactRecord(PostEntry owner, InputStream in) throws IOException
  {
    this.owner = owner;
    this.label = StringUtil.decode(IoUtil.readBlock(in));
    this.description = StringUtil.decode(IoUtil.readData(in));
    this.flags = IoUtil.readInt(in);
    updateLabel();
  }
  public final void updateLabel()
  {
    // This needs flag bit 8 and owner state 1; owner state 2 selects Unlike.
    if (hasFlag(8) && owner.hasState((byte) 1)) label = Strings.get(owner.hasState((byte)2) ? "Unlike" : "Like");
  }
}
