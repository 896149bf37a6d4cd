package c.e.b.c.b;

/** Stand-in for the shrunk Play services "repairable" exception. */
public class d_2 extends Exception {
}
