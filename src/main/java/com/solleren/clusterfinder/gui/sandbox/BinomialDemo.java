/*
 * Prints C(6,1) and C(6,2), 6.0 and 15.0, by Pascal's rule; k must lie within 0..n or the
 * recursion never ends.
 */
package com.solleren.clusterfinder.gui.sandbox;

class BinomialDemo {
	
	static int binomial(int n, int k) {
		return(k == 0 || k == n)?1:
			binomial(n-1, k-1) + binomial(n-1, k);
	}
	
	public static void main(String args[]) {
		int n = 6;
		int k = 1;
		double result = binomial(n, k);
		System.out.printf("Value of C(%d, %d)", n, k);
		System.out.println(Double.toString(result));
		
		n = 6;
		k = 2;
		result = binomial(n, k);
		System.out.printf("Value of C(%d, %d)", n, k);
		System.out.println(Double.toString(result));
	}

}
