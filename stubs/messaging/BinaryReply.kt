// Stand-in for Flutter's binary reply (not served here): only passed along; nothing of it is called.
package messaging

interface BinaryReply
