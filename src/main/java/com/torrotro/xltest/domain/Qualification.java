/*
 * Scripted configuration item that judges a test run from the events the run produced.
 * getQualifier returns a Qualifier that collects events through update. Asking it for a result
 * runs this item's script with the events, a TestRunImpl built from them and the test runs
 * repository, then reads success and reason from the map the script returns. getEvent wraps that
 * result as a qualificationComputed event for the run. Concrete qualification types are created by
 * type name with getQualificationFor.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.xltest.domain.QualificationResult.Result;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.script.ScriptContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(
		description = "Base type for test run qualifiers.",
		root = Metadata.ConfigurationItemRoot.CONFIGURATION,
		versioned = false
)
public class Qualification extends ScriptedConfigurationItem {
	private static final Logger LOG = LoggerFactory.getLogger(Qualification.class);


	public static Qualification getQualificationFor(String qualificationType) {
		Preconditions.checkNotNull(qualificationType);
		// Each instance gets a random UUID as its id; a null type name fails at once with
		// NullPointerException.
		return (Qualification) DescriptorRegistry.getDescriptor(qualificationType).newInstance(UUID.randomUUID().toString());
	}

	public Qualifier getQualifier(final UUID testRunId, final TestRunsRepository testRunsRepository) {

		return new Qualifier() {

			private List<Event> events = new ArrayList<Event>();

			@Override
			public void update(Event event) {
				events.add(event);
			}

			@Override
			public QualificationResult getQualificationResult() {
				// With no collected events, the script is not run at all.
				if(events.size() == 0) {
					return new QualificationResult(Result.NOT_FOUND, DateTime.now(), "No events have been found");
				}

				ScriptContext context = newScriptContext();
				context.setAttribute("events", events, ScriptContext.ENGINE_SCOPE);
				context.setAttribute("testRun", new TestRunImpl(events), ScriptContext.ENGINE_SCOPE);
				context.setAttribute("testRuns", testRunsRepository, ScriptContext.ENGINE_SCOPE);
				// The repository index is refreshed after the bindings are set and before the
				// script executes.
				testRunsRepository.refreshIndex();

				try {
					// The script must return a Map. success and reason are removed from a copy,
					// and every remaining entry becomes an extra property. For example,
					// {success=false, reason=slow, p95=900} gives FAILED, reason slow and the
					// extra property p95=900.
					Map<String, Object> result = new LinkedHashMap<String, Object>((Map) execute(context, Qualification.this));

					Boolean success = (Boolean) result.remove("success");
					String reason = (String) result.remove("reason");

					return new QualificationResult(
							toResult(success),
							DateTime.now(),
							reason,
							result);
				} catch (Exception e) {
					LOG.warn("Unable to calculate qualification for test run {}: {}", testRunId, e.getMessage());
					LOG.debug("Qualification calculation error", e);
					return new QualificationResult(Result.FAILED, DateTime.now(), "Could not calculate qualification: " + e.getMessage());
				}
			}

			@Override
			public Event getEvent() {
				// Recomputes the result, and so reruns the script, on every call.
				QualificationResult qualificationResult = getQualificationResult();
				LOG.debug("QualificationResult: {}", qualificationResult);

				return new Event(
						testRunId,
						"qualificationComputed",
						Event.props(qualificationResult.getOtherProperties(), "qualification", qualificationResult.getQualification(), "failureReason", qualificationResult.getFailureReason())
				);
			}
		};
	}

	/**
	 * A missing success entry maps to NOT_FOUND rather than FAILED.
	 */
	private Result toResult(Boolean success) {
		if (success == null) {
			return Result.NOT_FOUND;
		} else if (success) {
			return Result.PASSED;
		} else {
			return Result.FAILED;
		}
	}

}
