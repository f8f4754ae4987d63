/*
 * An Exception subclass that carries only a message and no cause.
 */
package fr.fenlaria.playmore.core

class PlaymoreError(message: String) : Exception(message)
