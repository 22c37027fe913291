package dev.decimated.server.core

// A command failure whose message is shown to the sender in red.
class CommandError(message: String) : RuntimeException(message)
