/*
 * Pairs an ItemType with a value. matches is true only when both the type and the value are equal
 * under IoUtil.objectsEqual.
 */
package unnamed;

public final class ItemKey
{
    public ItemType type;

    public Object value;

    public ItemKey(ItemType type, Object value)
    {
        this.type = type;
        this.value = value;
    }
    
    public final boolean matches(ItemType type, Object value)
    {
        if (IoUtil.objectsEqual(this.type, type)
         && IoUtil.objectsEqual(this.value, value))
        {
            return true;
        }
        return false;
    }
}
