/*
 * Checks that versions compare numerically part by part: 1.10 ranks above 1.9, and the test
 * expects 1.0 to equal 1.0.0 and a -beta suffix to leave the order unchanged.
 */
package ch.jaldania.common.clients.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void comparesPartByPartNumerically() {
        assertTrue(VersionComparator.compare("1.0.0", "1.0.10") < 0);
        assertTrue(VersionComparator.compare("1.10", "1.9") > 0);
        assertTrue(VersionComparator.compare("2", "1.99.99") > 0);
        assertEquals(0, VersionComparator.compare("1.0", "1.0.0"));
        assertEquals(0, VersionComparator.compare("1.2.3-beta", "1.2.3"));
    }
}
