/**
 * The table that the game's classes check their stamps against. Entry n belongs to the class
 * numbered n; 14..17 are SpriteSheet's, and the classes that are not in this project keep 0.
 */
final class Guard {

    static int[] stamps = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 21526, 4360, 1493, 50519};
}
