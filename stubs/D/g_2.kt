// Stand-in for D.g_2 (BLE plugin internals, not served here): a type only.
package D

class g_2
