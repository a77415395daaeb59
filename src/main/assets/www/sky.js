// The planner's sky arithmetic: where the galactic centre and the galactic frame stand for an
// observer at a place and time. Directions are [east, north, up] unit vectors, as SkyOverlay reads them.
(function (root) {
  var RAD = Math.PI / 180;
  // J2000 right ascension and declination, in degrees.
  var CORE = { ra: 15 * (17 + 45 / 60 + 40.04 / 3600), dec: -(29 + 28.1 / 3600) };
  var POLE = { ra: 15 * (12 + 51 / 60 + 26.28 / 3600), dec: 27 + 7 / 60 + 42.0 / 3600 };

  // Local mean sidereal time in degrees; 10957.5 days run from 1970-01-01 to J2000.0.
  function sidereal(date, lng) {
    var days = date.getTime() / 86400000 - 10957.5;
    var lst = (280.46061837 + 360.98564736629 * days + lng) % 360;
    return lst < 0 ? lst + 360 : lst;
  }

  function direction(star, lst, lat) {
    var h = (lst - star.ra) * RAD, d = star.dec * RAD, p = lat * RAD;
    return [
      -Math.cos(d) * Math.sin(h),
      Math.sin(d) * Math.cos(p) - Math.cos(d) * Math.cos(h) * Math.sin(p),
      Math.sin(d) * Math.sin(p) + Math.cos(d) * Math.cos(h) * Math.cos(p)
    ];
  }

  // Azimuth from north, clockwise, and altitude, in degrees.
  function horizontal(v) {
    var azimuth = Math.atan2(v[0], v[1]) / RAD;
    var altitude = Math.asin(Math.max(-1, Math.min(1, v[2]))) / RAD;
    return { azimuth: azimuth < 0 ? azimuth + 360 : azimuth, altitude: altitude, above: altitude > 0 };
  }

  function plan(lat, lng, date) {
    var lst = sidereal(date, lng);
    var core = direction(CORE, lst, lat), z = direction(POLE, lst, lat);
    // The core lies 0.05 degrees off the galactic plane: x is its direction made square to the pole.
    var k = core[0] * z[0] + core[1] * z[1] + core[2] * z[2];
    var x = [core[0] - k * z[0], core[1] - k * z[1], core[2] - k * z[2]];
    var n = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
    x = [x[0] / n, x[1] / n, x[2] / n];
    // Towards galactic longitude 90: z cross x.
    var y = [z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]];
    var result = horizontal(core);
    result.frame = { x: x, y: y, z: z };
    result.plane = [];
    for (var l = 0; l < 360; l += 5) {
      var c = Math.cos(l * RAD), s = Math.sin(l * RAD);
      result.plane.push(horizontal([c * x[0] + s * y[0], c * x[1] + s * y[1], c * x[2] + s * y[2]]));
    }
    return result;
  }

  var sky = { CORE: CORE, POLE: POLE, plan: plan };
  if (typeof module !== "undefined") module.exports = sky;
  else root.Sky = sky;
})(this);
