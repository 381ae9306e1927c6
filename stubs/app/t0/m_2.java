// Stand-in for the shrunk main dispatcher: a is its context element (jobs post screen changes to the main looper).
package t0;

import a0.i_2;

public final class m_2 {

    public static final i_2 a = new i_2(m_2.class);
}
