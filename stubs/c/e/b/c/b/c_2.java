package c.e.b.c.b;

/** Stand-in for the shrunk Play services "not available" exception. */
public class c_2 extends Exception {
}
