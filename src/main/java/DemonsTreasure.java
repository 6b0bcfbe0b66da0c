/*
 * Wires a new DemonsTreasureCanvas into the BSMenu base, passing two false flags and two ints.
 */
import com.jalderia.dt.motorola.DemonsTreasureCanvas;
import com.jalderia.motorola.BSMenu;

public class DemonsTreasure extends BSMenu
{
   public DemonsTreasure()
   {
      super(new DemonsTreasureCanvas(), false, false, new int[] {0xFFFFFF, 0x000000});
   }
}
