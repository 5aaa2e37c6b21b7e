package s4;

import v1.f_2;

/**
 * Declares nothing itself. It only places d_2 under v1.f_2.
 */
public abstract class e_2 extends f_2 {
}
