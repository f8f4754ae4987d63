/*
 * Holds a category's id, display name and Kind, compared by value.
 */
package fr.fenlaria.playmore.core

data class Category(val id: String, val name: String, val kind: Kind)
