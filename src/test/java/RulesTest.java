/*
 * Tests the demon's chase and its collision check directly, with no screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.jalderia.dt.motorola.Demon;

/**
 * The demon's chase, which needs no screen
 */
public class RulesTest
{
	@Test
	public void demonStepsEveryMoveCallsOneThenTwoPixelsTowardsTheTarget()
	{
		Demon demon = new Demon(null, 100, 100, 3);
		demon.move(200, 100);
		demon.move(200, 100);
		assertEquals(100, demon.getXPos());
		demon.move(200, 100);
		assertEquals(101, demon.getXPos());
		// Three calls move two pixels on each axis, from (101, 100) to (99, 98).
		for (int i=0; i<3; i++) demon.move(0, 0);
		assertEquals(99, demon.getXPos());
		assertEquals(98, demon.getYPos());
		// Lined up on an axis, the demon holds it
		for (int i=0; i<3; i++) demon.move(99, 300);
		assertEquals(99, demon.getXPos());
		assertEquals(99, demon.getYPos());
		demon.reset();
		assertEquals(100, demon.getXPos());
		assertEquals(100, demon.getYPos());
	}

	@Test
	public void demonCollidesWithinTwelvePixelsOfTheOtherSpritesCentre()
	{
		Demon demon = new Demon(null, 100, 100, 1);
		// A sprite at 94 is centred on 100, so 12 px off on each axis still collides and 13 px off
		// on one does not.
		assertTrue(demon.collide(100 - 6 - 12, 100 - 6 + 12));
		assertFalse(demon.collide(100 - 6 - 13, 100 - 6));
		assertFalse(demon.collide(100 - 6, 100 - 6 + 13));
	}
}
