// Holder of three int values
final class IntTriple {

	/** First component */
	int first;
	/** Second component */
	int second;
	/** Third component */
	int third;
}
