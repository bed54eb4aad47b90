/*
 * Empty abstract superclass that Sprite extends; it declares no members.
 */
package app.deck;

public abstract class GobBase {

}
