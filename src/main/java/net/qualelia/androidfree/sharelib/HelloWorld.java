/*
 * Prints a fixed greeting to standard output when run as a program.
 */
package net.qualelia.androidfree.sharelib;

public class HelloWorld {
public static void main(String[] args) {
	System.out.println("Hello!");
}

}
