/*
 * Holds and validates the details of a registration form. fromRegistrationForm reads firstname,
 * lastname, email and company as required keys, and country, state, phone and referral as optional
 * ones. Each value goes through a setter that trims or checks it, so a bad value fails with
 * IllegalArgumentException. Country and state must appear in a table loaded once from
 * country-state.properties next to the class. toJsonObject writes all eight fields.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class RegistrationInfo {

	private static final Pattern emailPattern = Pattern.compile(".*@.*\\..*");

	/**
	 * Fields start as empty strings, so toJsonObject can run even for fields that were never set.
	 */
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String country = "";
	private String state = "";
	private String company = "";
	private String phone = "";
	private String referral = "";

	public RegistrationInfo() {
	}


	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		// Trimming happens before the check, so a name made only of spaces is rejected.
		this.firstName = firstName.trim();
		Preconditions.checkArgument(this.firstName.length() > 0);
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName.trim();
		Preconditions.checkArgument(this.lastName.length() > 0);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		Preconditions.checkArgument(emailPattern.matcher(email).matches());
		this.email = email;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Lookups lower-case the inputs, so table keys and states must be lower-case to match, while
	 * the original spelling is what gets stored. Empty region names are dropped when the table is
	 * loaded, so a form without a state is always rejected here.
	 */
	public void setCountryState(String country, String state) {
		Preconditions.checkArgument(COUNTRY_STATES.containsKey(country.toLowerCase()));
		Preconditions.checkArgument(COUNTRY_STATES.get(country.toLowerCase()).contains(state.toLowerCase()));

		this.country = country;
		this.state = state;
	}

	public String getState() {
		return state;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		// Unlike the names, the company is trimmed but may end up empty.
		this.company = company.trim();
	}

	public String getName() {
		return firstName + " " + lastName;
	}

	/**
	 * Checks only for nulls; the setters' rules are not applied again.
	 */
	public boolean isValid() {
		if (firstName == null) return false;
		if (lastName == null) return false;
		if (country == null) return false;
		if (company == null) return false;
		if (email == null) return false;
		return true;
	}

	private static final Map<String, Set<String>> COUNTRY_STATES = Maps.newHashMap();

	static {
		// Each line is split at '=' into a country and a '|'-separated region list, with blanks
		// trimmed and empty regions dropped, so "x = a | b |" gives x -> {a, b}. Any error, such
		// as a missing file or a line without '=' (a blank line included), stops class
		// initialization with a RuntimeException.
		try {
			List<String> lines = Resources.readLines(RegistrationInfo.class.getResource("country-state.properties"), StandardCharsets.UTF_8);
			for (String line : lines) {
				List<String> splitList = Splitter.on('=').trimResults().splitToList(line);
				String country = splitList.get(0);
				Iterable<String> regions = Splitter.on('|').trimResults().omitEmptyStrings().split(splitList.get(1));

				COUNTRY_STATES.put(country, Sets.newHashSet(regions));
			}
		} catch (Exception e) {
			throw new RuntimeException("Resource files incorrect", e);
		}
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("firstName", firstName)
				.add("lastName", lastName)
				.add("email", email)
				.add("country", country)
				.add("state", state)
				.add("company", company)
				.add("phone", phone)
				.add("referral", referral)
				.toString();
	}

	public static RegistrationInfo fromRegistrationForm(Map<String, Object> registrationForm) {
		RegistrationInfo registrationInfo = new RegistrationInfo();

		// The setters run in this order, so the first invalid field stops the rest; country and
		// state are checked together.
		registrationInfo.setFirstName(getRequiredValueFromMap(registrationForm, "firstname"));
		registrationInfo.setLastName(getRequiredValueFromMap(registrationForm, "lastname"));
		registrationInfo.setEmail(getRequiredValueFromMap(registrationForm, "email"));
		registrationInfo.setCompany(getRequiredValueFromMap(registrationForm, "company"));
		registrationInfo.setCountryState(getOptionalValueFromMap(registrationForm, "country"), getOptionalValueFromMap(registrationForm, "state"));
		registrationInfo.setPhone(getOptionalValueFromMap(registrationForm, "phone"));
		registrationInfo.setReferral(getOptionalValueFromMap(registrationForm, "referral"));

		return registrationInfo;
	}

	/**
	 * A missing key becomes an empty string; any other value is converted with toString.
	 */
	private static String getOptionalValueFromMap(Map<String, Object> map, String key) {
		Object value = map.get(key);
		if (value == null) {
			return "";
		}

		return value.toString();
	}

	/**
	 * Only a missing or null value is rejected here; emptiness is left to the setters.
	 */
	private static String getRequiredValueFromMap(Map<String, Object> map, String key) {
		Object value = map.get(key);

		if (value == null) {
			throw new IllegalArgumentException("No value set for " + key);
		}

		return value.toString();
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getReferral() {
		return referral;
	}

	public void setReferral(String referral) {
		this.referral = referral;
	}

	public JsonObject toJsonObject() {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("company", company);
		builder.add("country", country);
		builder.add("email", email);
		builder.add("firstName", firstName);
		builder.add("lastName", lastName);
		builder.add("phone", phone);
		builder.add("referral", referral);
		builder.add("state", state);

		return builder.build();
	}

}
