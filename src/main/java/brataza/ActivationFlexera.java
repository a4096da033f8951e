package brataza;

/**
 * The activation handed to the search commands.
 */
public class ActivationFlexera extends Activation {
}
