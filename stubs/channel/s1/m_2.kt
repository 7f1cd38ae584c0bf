// Stand-in for the UI framework's method-call handler, which no registry here serves.
package s1

import r1.k_2
import r1.l_2

interface m_2 {
    fun s(call: k_2, result: l_2)
}
