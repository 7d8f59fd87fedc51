// Stand-in for an obfuscated Flutter renderer type (the engine is not served here): only handed on.
package io.flutter.embedding.engine.renderer

class k_2
