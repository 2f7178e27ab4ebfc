package com.drabenix.connector.jca;

/**
 * Recognized options on the QueryInteraction and QueryInteractionSpec
 *
 */
public interface QueryOptionConstants
{
	/**
	 * Specifies the encoding scheme to use for Character data in 
	 * the query result.
	 */
	public static final String CHARACTER_ENCODING =
		"http://www.vendor.example/TigerLogic/namespaces/tig,character-encoding";
	
	/**
	 * Specifies the encoding scheme to use for binary data in the query result.
	 */
	public static final String BINARY_ENCODING =
		"http://www.vendor.example/TigerLogic/namespaces/tig,binary-encoding";

	/**
	 * Provide an unqualified XML schema-like version descriptor, used to
	 * apply transformation to the result set during query execution.
	 */
	public static final String VALIDATION_VERSION =
		"http://www.vendor.example/TigerLogic/namespaces/tig,validation-version";

	/**
	 * Error Reporting Level. Only reports errors "at and above" the specified
	 * level. This option may not be used in certain TigerLogic implementations.
	 */
	public static final String ERROR_REPORTING_LEVEL =
		"http://www.vendor.example/TigerLogic/namespaces/tig,error-reporting-level";

	/**
	 * Controls whether and what whitespace to preserve during the query request.
	 */
	public static final String XMLSPACE = "xmlspace";

	/**
	 * If present and set to true, specify whether the result document will be
	 * annotated with XML Schema validation errors before being returned.
	 */
	public static final String XQUERY_FLAGGER =
		"xquery-flagger";
	
	/**
	 * The number of digits after the comma to apply to truncation of
	 * numeric fields. (5 will produce "1234.12345").
	 */
	public static final String DECIMAL_SCALE =
		"http://www.vendor.example/TigerLogic/namespaces/tig,decimal-digits";
	
	/**
	 * Specifies the name of a 3L-Select transformation which should
	 * be applied to document prior to performing an XML validation.
	 * By default, no transformation is applied.
	 */
	public static final String INBOUND_TRANSFORMATION =
		"http://www.vendor.example/TigerLogic/namespaces/tig,inbound-transformation";
	
	/**
	 * Specifies the name of a 3L-Select transformation function which
	 * should be applied to document prior to returning the document
	 * to the client.
	 */
	public static final String OUTBOUND_TRANSFORMATION =
		"http://www.vendor.example/TigerLogic/namespaces/tig,outbound-transformation";
		
	/**
	 * Specifies an identifier for remote logging (if supported). If present,
	 * and in conjunction with a properly installed log manager, this
	 * identifier will be used to store all DOM request level trace elements
	 * into a sparsed transaction_log table on the specified background
	 * server.
	 * <p>This identifier is only valid on HTTP transports, and will likely
	 * be ignored on socket transports. The default identifier is the referer
	 * document, if available through the HTTP transport.
	 */
	public static final String LOGGING_LEVEL = 
		"http://www.vendor.example/TigerLogic/namespaces/tig,logging";
	
	/**
	 * Controls the validation mode that may be applied _in addition_ to
	 * the locally installed base grammar. This option may be used to
	 * control whether errors should be reported on dynamic, static, ignored,
	 * or validated documents. If this option is set to true, but no schema
	 * exist in the installed dictionary, a warning will be reported.
	 * In certain TigerLogic installations, this option is not used.
	 */
	public static final String VALIDATION_MODE =
		"validation-mode";
	
	/**
	 * Controls the base name space that should be installed in docroot
	 * in the absence of a DTD or XML schema declarative reader action.
	 * By providing such a URI, the reader is guaranteed to be able to
	 * key onto desired values within elements or attributes of a document
	 * and provide the returned content result and schema annotations. This
	 * option is ignored if a schemaLocation was applied to an xs:element prior
	 * to calling the query or document update functions.
	 */
	public static final String BASE_URI =
		"http://www.vendor.example/TigerLogic/namespaces/tig,base-uri";
	
	/**
	 * Controls the halting of the XML query fully on a fatal error condition
	 * (error and severity of "F"). This is the configuration default.
	 */
	public static final String HALT_ON_FATAL_ONLY =
		"fatal_only";
	
	/**
	 * Controls the halting of the XML query fully on errors, both fatal and
	 * non-fatal (errors and severity of "E", and "F").
	 */
	public static final String HALT_ON_ERRORS_ONLY =
		"errors_only";
	
	/**
	 * Controls the halting of the XML query fully on non-fatal warnings,
	 * non-fatal errors, non-fatal exceptions that could prevent correct
	 * processing (warnings and severities of "W", "E" and "F").
	 */
	public static final String HALT_ON_WARNINGS =
		"warnings";
	
	/**
	 * Controls the halting of the XML query fully on all errors or warnings.
	 */
	public static final String DO_NOT_HALT =
		"nothing";
		
		
	/**
	 * Controls the returning back of the FLWOR XQuery result as EMPTY_ELEMENT
	 * as opposed to returning the XQuery result.
	 */
	public static final String NO_RESULT =
		"http://www.vendor.example/TigerLogic/namespaces,no-result";
}
