db.CLIENTE.createIndex({ "nombre": 1 }, { name: "IX_CLIENTE_NOMBRE" });
db.CLIENTE.createIndex({ alta: -1 }, { name: "IX_CLIENTE_ALTA", expireAfterSeconds: 3600 });
