/**
 * The DStarQuery tool
 *
 */
module dstarquery.main {
	requires java.logging;
    /**
     * Export the net.ralmelor.dstarquery package
     */
	exports net.ralmelor.dstarquery;
}
