// The planner page's sky arithmetic (src/main/assets/www/sky.js).
const test = require("node:test");
const assert = require("node:assert");
const Sky = require("../../main/assets/www/sky.js");

const dot = (a, b) => a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
const near = (actual, expected, within) => assert.ok(Math.abs(actual - expected) < within, `${actual} is not ${expected}`);

test("the core culminates due south at 90 - |lat - dec| for a northern observer", () => {
  let best = null;
  for (let minute = 0; minute < 24 * 60; minute++) {
    const plan = Sky.plan(54.5, -3.0, new Date(Date.UTC(2026, 6, 15) + minute * 60000));
    if (!best || plan.altitude > best.altitude) best = plan;
  }
  near(best.altitude, 90 - Math.abs(54.5 - Sky.CORE.dec), 0.05);
  near(best.azimuth, 180, 0.5);
  assert.strictEqual(best.above, true);
});

test("the frame is square, x is the core and z the north galactic pole", () => {
  const lat = -33.9;
  const plan = Sky.plan(lat, 18.4, new Date("2026-03-01T02:30:00Z"));
  const { x, y, z } = plan.frame;
  for (const v of [x, y, z]) near(dot(v, v), 1, 1e-9);
  for (const [a, b] of [[x, y], [y, z], [z, x]]) near(dot(a, b), 0, 1e-9);
  const az = plan.azimuth * Math.PI / 180, alt = plan.altitude * Math.PI / 180;
  near(dot(x, [Math.sin(az) * Math.cos(alt), Math.cos(az) * Math.cos(alt), Math.sin(alt)]), 1, 1e-6);
  // The north celestial pole is [0, cos lat, sin lat]: its dot with a direction is sin(declination).
  const celestialPole = [0, Math.cos(lat * Math.PI / 180), Math.sin(lat * Math.PI / 180)];
  near(dot(z, celestialPole), Math.sin(Sky.POLE.dec * Math.PI / 180), 1e-9);
  near(dot(x, celestialPole), Math.sin(Sky.CORE.dec * Math.PI / 180), 1e-3);
});

test("the plane points lie on the galactic equator and say whether they are above", () => {
  const plan = Sky.plan(10, 100, new Date("2026-11-20T18:00:00Z"));
  assert.ok(plan.plane.length >= 36);
  for (const p of plan.plane) {
    const az = p.azimuth * Math.PI / 180, alt = p.altitude * Math.PI / 180;
    near(dot(plan.frame.z, [Math.sin(az) * Math.cos(alt), Math.cos(az) * Math.cos(alt), Math.sin(alt)]), 0, 1e-9);
    assert.strictEqual(p.above, p.altitude > 0);
  }
  assert.ok(plan.plane.some((p) => p.above) && plan.plane.some((p) => !p.above));
});
