package com.drabenix.util.ntask;

/**
 * Creates the Processors.
 */
public final class ProcessorFactory
{
	/** The single instance. */
	private static final ProcessorFactory INSTANCE = new ProcessorFactory();

	private ProcessorFactory()
	{
	}

	/** @return The single instance. */
	public static ProcessorFactory getProcessorFactory()
	{
		return INSTANCE;
	}

	/**
	 * @param name The name of the Processor's threads.
	 * @return A Processor, to be configured before it executes a Worker.
	 */
	public Processor createProcessor(String name)
	{
		return new Processor(name, null);
	}

	/**
	 * @param name The name of the Processor's threads.
	 * @param context The settings of its threads.
	 * @return The Processor.
	 */
	public Processor createProcessor(String name, ProcessorContext context)
	{
		return new Processor(name, context);
	}
}
