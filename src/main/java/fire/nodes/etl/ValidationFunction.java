package fire.nodes.etl;

/**
 * The checks NodeValidationMultiple applies to a column. The UI sends these names.
 */
public enum ValidationFunction {
	NONE, IS_NULL, IS_NOT_NULL, VALUE_EQUALS, VALUE_GREATER_THAN, VALUE_LESS_THAN, LENGTH_EQUALS,
	LENGTH_GREATER_THAN, LENGTH_LESS_THAN, IS_VALID_EMAIL_ADDRESS, IS_VALID_DATE_FORMAT
}
