package mellevex.layout.validator;

/**
 * What a macro's checkMandatory is handed.
 */
public class Validator
{
}
