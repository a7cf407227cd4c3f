/*
 * Checks IdCardUtil.isIDNumber on valid numbers, including a lowercase x and a leap day, and on a
 * wrong check character, impossible dates, a misplaced X and wrong lengths.
 */
package com.soltevan.p;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdCardUtilTest {
    @Test
    public void acceptsOnlyEighteenCharactersWithRealDateAndCheckCharacter() {
        // The first 17 digits times the weights sum to 167, and 167 % 11 = 2 picks X.
        assertTrue(IdCardUtil.isIDNumber("11010519491231002X"));
        assertTrue(IdCardUtil.isIDNumber("11010519491231002x"));
        assertTrue(IdCardUtil.isIDNumber("110105200002290013"));
        // wrong check character
        assertFalse(IdCardUtil.isIDNumber("110105194912310021"));
        // no such date: 1949-02-30, 2001-02-29
        assertFalse(IdCardUtil.isIDNumber("110105194902300020"));
        assertFalse(IdCardUtil.isIDNumber("110105200102290010"));
        // X only as the last character, and nothing longer or shorter
        assertFalse(IdCardUtil.isIDNumber("1101051949123100X2"));
        assertFalse(IdCardUtil.isIDNumber("11010519491231002X0"));
        assertFalse(IdCardUtil.isIDNumber("11010519491231002"));
    }
}
