// Stand-in for a library config value (not served here): holds the value it was given.
package config

class ConfigValue(@JvmField val value: Int)
