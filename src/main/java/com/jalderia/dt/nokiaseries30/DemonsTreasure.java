package com.jalderia.dt.nokiaseries30;

import com.jalderia.motorola.BSMenu;

/**
 * Menu class for this build; the game is the canvas handed to BSMenu.
 */
public class DemonsTreasure extends BSMenu
{
   public DemonsTreasure()
   {
      // The Nokia canvas in the same menu as the Motorola MIDlet's.
      super(new DemonsTreasureCanvas(), false, false, new int[] {0xFFFFFF, 0x000000});
   }
}
