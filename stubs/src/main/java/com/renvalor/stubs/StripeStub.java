package com.renvalor.stubs;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stands in for Stripe's REST API (stripe-java 5.53.0 in common.payment), registered at /stripe: the payment
 * setting STRIPE_API_BASE points the library here. It answers the calls the code makes: customers (create,
 * retrieve, update), subscriptions (create, retrieve, update) and products (retrieve). By default it is
 * UNPAID: every call that would charge or set a card (customer create/update with a source, subscription create or
 * plan change) is declined with Stripe's 402 card_declined error. It answers PAID only after a test's own call,
 * setPaid(true), on a stand-in the test serves in its own JVM. A paid subscription
 * also makes its first invoice and the event invoice.payment_succeeded, id evt_&lt;subscription id&gt;, which
 * events retrieve answers, as Stripe would for its webhook.
 * A plan id reads as "&lt;product name&gt;-&lt;plan&gt;-&lt;dollars&gt;": its product is prod_&lt;product name&gt;,
 * whose name is &lt;product name&gt;.
 */
public class StripeStub implements HttpHandler {

	private static volatile boolean paid = false;

	// ids differ from one start to the next, as the database keeps the ids of earlier starts
	private final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 2000000) * 1000);
	private final Map<String, JSONObject> customers = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> events = new ConcurrentHashMap<>();

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = parse(body);
		String[] parts = path.substring(path.indexOf("/v1/") < 0 ? path.length() : path.indexOf("/v1/") + 4).split("/");
		String type = parts[0];
		String id = parts.length > 1 ? parts[1] : null;
		JSONObject answer = null;
		int status = 200;
		boolean post = "POST".equals(method);

		if ("customers".equals(type) && id == null && post) {
			answer = paid ? customer("cus_" + counter.incrementAndGet(), form) : null;
		} else if ("customers".equals(type)) {
			answer = findCustomer(id);
			if (post) {
				answer = (form.containsKey("source") && !paid) ? null : update(answer, form);
			}
		} else if ("subscriptions".equals(type) && id == null && post) {
			answer = paid ? subscription(form) : null;
		} else if ("subscriptions".equals(type) && subscriptions.containsKey(id)) {
			answer = subscriptions.get(id);
			if (post) {
				answer = (form.containsKey("items[0][plan]") && !paid) ? null : change(answer, form);
			}
		} else if ("events".equals(type) && events.containsKey(id)) {
			answer = events.get(id);
		} else if ("products".equals(type) && id != null) {
			answer = new JSONObject().put("id", id).put("object", "product").put("name", id.replaceFirst("^prod_", ""));
		} else {
			status = 404;
			answer = error("invalid_request_error", "resource_missing", "No such object: " + path);
		}
		if (answer == null) {
			status = 402;
			answer = error("card_error", "card_declined", "Your card was declined.");
			answer.getJSONObject("error").put("decline_code", "generic_decline");
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.getResponseHeaders().set("Request-Id", "req_" + counter.incrementAndGet());
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static JSONObject error(String type, String code, String message) {
		return new JSONObject().put("error", new JSONObject().put("type", type).put("code", code).put("message", message).put("param", ""));
	}

	private static Map<String, String> parse(String body) {
		Map<String, String> form = new ConcurrentHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static JSONObject list(String url, JSONArray data) {
		return new JSONObject().put("object", "list").put("data", data).put("has_more", false).put("url", url);
	}

	private JSONObject card() {
		return new JSONObject().put("id", "card_" + counter.incrementAndGet()).put("object", "card").put("brand", "Visa")
				.put("last4", "4242").put("exp_month", 12).put("exp_year", 2030);
	}

	private JSONObject customer(String id, Map<String, String> form) {
		JSONObject customer = new JSONObject().put("id", id).put("object", "customer").put("email", form.get("email"))
				.put("metadata", new JSONObject().put("customer_name", String.valueOf(form.get("metadata[customer_name]"))))
				.put("sources", list("/v1/customers/" + id + "/sources", new JSONArray().put(card())))
				.put("subscriptions", list("/v1/customers/" + id + "/subscriptions", new JSONArray()));
		customers.put(id, customer);
		return customer;
	}

	/**
	 * A customer the stand-in never made (e.g. one named in a webhook event) is made on first sight, with a card.
	 */
	private JSONObject findCustomer(String id) {
		JSONObject customer = customers.get(id);
		return customer != null ? customer : customer(id, new ConcurrentHashMap<>());
	}

	private JSONObject update(JSONObject customer, Map<String, String> form) {
		if (form.containsKey("source")) {
			customer.getJSONObject("sources").put("data", new JSONArray().put(card()));
		}
		if (form.containsKey("email")) {
			customer.put("email", form.get("email"));
		}
		return customer;
	}

	private static JSONObject plan(String planId) {
		String[] tokens = String.valueOf(planId).split("-");
		long dollars = tokens.length > 2 && tokens[tokens.length - 1].matches("\\d+") ? Long.parseLong(tokens[tokens.length - 1]) : 0;
		return new JSONObject().put("id", planId).put("object", "plan").put("amount", dollars * 100).put("currency", "usd")
				.put("interval", "month").put("nickname", planId).put("product", "prod_" + tokens[0]);
	}

	private JSONObject subscription(Map<String, String> form) {
		String id = "sub_" + counter.incrementAndGet();
		long now = System.currentTimeMillis() / 1000;
		JSONObject subscription = new JSONObject().put("id", id).put("object", "subscription").put("customer", form.get("customer"))
				.put("status", "active").put("cancel_at_period_end", false).put("created", now)
				.put("current_period_start", now).put("current_period_end", now + 30L * 24 * 3600);
		change(subscription, form);
		subscriptions.put(id, subscription);
		JSONObject customer = customers.get(form.get("customer"));
		if (customer != null) {
			customer.getJSONObject("subscriptions").getJSONArray("data").put(subscription);
		}
		JSONObject period = new JSONObject().put("start", now).put("end", subscription.getLong("current_period_end"));
		JSONObject line = new JSONObject().put("id", "ii_" + counter.incrementAndGet()).put("object", "line_item")
				.put("plan", subscription.get("plan")).put("period", period).put("subscription", id);
		int number = counter.incrementAndGet();
		JSONObject invoice = new JSONObject().put("id", "in_" + number).put("object", "invoice").put("customer", form.get("customer"))
				.put("number", "INV-" + number).put("date", now).put("paid", true).put("subscription", id)
				.put("lines", list("/v1/invoices/in_" + number + "/lines", new JSONArray().put(line)));
		events.put("evt_" + id, new JSONObject().put("id", "evt_" + id).put("object", "event").put("created", now)
					.put("type", "invoice.payment_succeeded").put("data", new JSONObject().put("object", invoice)));
		return subscription;
	}

	private JSONObject change(JSONObject subscription, Map<String, String> form) {
		if (form.containsKey("items[0][plan]")) {
			JSONObject plan = plan(form.get("items[0][plan]"));
			JSONObject item = new JSONObject().put("id", "si_" + counter.incrementAndGet()).put("object", "subscription_item").put("plan", plan);
			subscription.put("plan", plan).put("items", list("/v1/subscription_items", new JSONArray().put(item)));
		}
		if (form.containsKey("cancel_at_period_end")) {
			subscription.put("cancel_at_period_end", Boolean.parseBoolean(form.get("cancel_at_period_end")));
		}
		return subscription;
	}
}
