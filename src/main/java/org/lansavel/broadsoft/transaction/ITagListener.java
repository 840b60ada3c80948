package org.lansavel.broadsoft.transaction;

/**
 * Implemented by transactions that need to hear about chosen tags in a response document.
 */
public interface ITagListener
{
	/**
	 * Override this method if required to listen any XML tag in response
	 * document. Use {@link Transaction#saveTagForRegistration(String)}
	 */
	void declareListeners();
}
