package home;

/**
 * What MainActivity hands to a new HomeFragment. The practice screen needs nothing from it yet.
 */
public class HomeDependencies {
}
