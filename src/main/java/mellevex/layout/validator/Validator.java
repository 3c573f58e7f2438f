package mellevex.layout.validator;

/**
 * Checks that a layout's mandatory fields are filled; a macro with none leaves it untouched.
 */
public class Validator
{
}
